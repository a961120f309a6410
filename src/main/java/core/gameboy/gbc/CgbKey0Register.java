package core.gameboy.gbc;

import java.io.Serializable;

/**
 * Mode-select storage. Bit 2 is set on reset in CGB mode.
 */
public final class CgbKey0Register implements Serializable {
	private static final long serialVersionUID = 1L;

	private int value;

	/**
	 * Value 4 sets bit 2; reads expose bits 2-3 only, so CGB mode reads 4 and DMG 0.
	 */
	public void reset(boolean cgbMode) {
		value = (cgbMode ? 4 : 0);
	}

	public int read() {
		return value & 0b0000_1100;
	}

	/**
	 * Writes are ignored.
	 */
	public void write(int data) {
	}
}
