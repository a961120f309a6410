/*
 * Stores one control byte that keeps bits 7, 6 and 0 of each write; reads report those bits with
 * bits 1 to 5 set, so a reset port reads 0x3E.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * Storage-only IR port register.
 */
public final class CgbInfraredPort implements Serializable {
	private static final long serialVersionUID = 1L;

	private int control;

	public void reset() {
		control = 0;
	}

	public int read() {
		return (control & 0b1100_0001) | 0b0011_1110;
	}

	public void write(int data) {
		control = data & 0b1100_0001;
	}
}
