/*
 * Holds eight 4 KiB work-RAM banks: bank 0 stays fixed, and the register picks which of banks 1 to
 * 7 switchableBank returns.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * CGB work RAM: fixed bank 0 plus a switchable bank 1-7; selecting bank 0 selects bank 1.
 */
public final class WramBankController implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[][] banks = {
			new byte[0x1000], new byte[0x1000], new byte[0x1000], new byte[0x1000],
			new byte[0x1000], new byte[0x1000], new byte[0x1000], new byte[0x1000]
	};
	private int currentBank = 1;

	public int readBankRegister() { return currentBank & 7; }

	public void writeBankRegister(int data) {
		// Only three bits count, so 0x0A selects bank 2, and a value of 0 or 8 maps to bank 1.
		currentBank = data & 7;
		if (currentBank == 0) currentBank = 1;
	}

	public byte[] fixedBank() { return banks[0]; }
	public byte[] switchableBank() { return banks[currentBank]; }
	/**
	 * Unlike the register, this direct lookup can return bank 0.
	 */
	public byte[] bankData(int bank) { return banks[bank & 7]; }
}
