/*
 * Wraps one attribute byte and decodes its fields on demand: palette in bits 0 to 2, VRAM bank in
 * bit 3, X flip in bit 5, Y flip in bit 6 and priority in bit 7.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * Decoded CGB tile attribute byte.
 */
public final class CgbTileAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int raw;

	public CgbTileAttributes(int raw) {
		this.raw = raw & 0xFF;
	}

	public int paletteIndex() {
		// For example, a raw value of 0xAB gives palette 3.
		return raw & 7;
	}

	public int vramBank() {
		return (raw >> 3) & 1;
	}

	public boolean xFlip() {
		return (raw & 0b00100000) != 0;
	}

	public boolean yFlip() {
		return (raw & 0b01000000) != 0;
	}

	public boolean bgPriority() {
		return (raw & 0b10000000) != 0;
	}
}
