/*
 * Holds two 8 KiB VRAM banks and a one-bit selector. Each lookup masks its index with 1, and the
 * arrays themselves are returned, so writes through them change the stored banks.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * CGB VRAM: two 8 KiB banks, one of them selected.
 */
public final class VramBankController implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[][] banks = {new byte[0x2000], new byte[0x2000]};
	private int currentBank;

	public int readCurrentBank() { return currentBank & 1; }
	public void writeCurrentBank(int data) { currentBank = data & 1; }
	public byte[] currentBankData() { return banks[currentBank & 1]; }
	public byte[] bankData(int bank) { return banks[bank & 1]; }
}
