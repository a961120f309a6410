/*
 * Holds five register values, each masked on write to the bits it keeps. Reads merge the stored
 * bits with fixed 1 bits wherever a register has unused bits.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * Storage for the undocumented CGB-only high-I/O registers FF6C and FF72-FF75.
 */
public final class CgbUndocumentedRegisters implements Serializable {
	private static final long serialVersionUID = 1L;

	private int ff6c;
	private int ff72;
	private int ff73;
	private int ff74;
	private int ff75;

	public void reset() {
		ff6c = 0;
		ff72 = 0;
		ff73 = 0;
		ff74 = 0;
		ff75 = 0;
	}

	public int read6c() {
		// Only bit 0 is stored and the other seven bits read as 1, so a reset register reads 0xFE.
		return 0b11111110 | (ff6c & 1);
	}

	public void write6c(int data) {
		ff6c = data & 1;
	}

	public int read72() {
		return ff72 & 0xFF;
	}

	public void write72(int data) {
		ff72 = data & 0xFF;
	}

	public int read73() {
		return ff73 & 0xFF;
	}

	public void write73(int data) {
		ff73 = data & 0xFF;
	}

	public int read74() {
		return ff74 & 0xFF;
	}

	public void write74(int data) {
		ff74 = data & 0xFF;
	}

	public int read75() {
		// Only bits 4 to 6 are kept and the rest read as 1, so after reset this returns 0x8F.
		return 0b10001111 | (ff75 & 0b01110000);
	}

	public void write75(int data) {
		ff75 = data & 0b01110000;
	}
}
