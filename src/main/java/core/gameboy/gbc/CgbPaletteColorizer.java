/*
 * Turns a palette number and colour number into an opaque ARGB pixel. It fetches the 15-bit colour
 * from the shared palette RAM and widens each channel to eight bits.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * Converts CGB RGB555 palette RAM colours into ARGB8888, filling the low bits from the high bits.
 */
public final class CgbPaletteColorizer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ColorPaletteRam paletteRam;

	public CgbPaletteColorizer(ColorPaletteRam paletteRam) {
		this.paletteRam = paletteRam;
	}

	public int backgroundColorArgb(int paletteIndex, int lineColorIndex) {
		return rgb555ToArgb(paletteRam.readBackgroundColor15(paletteIndex, lineColorIndex));
	}

	public int objectColorArgb(int paletteIndex, int lineColorIndex) {
		return rgb555ToArgb(paletteRam.readObjectColor15(paletteIndex, lineColorIndex));
	}

	/**
	 * Red sits in bits 0 to 4, green in 5 to 9 and blue in 10 to 14; they are repacked as R, G, B
	 * from high to low under a full alpha byte.
	 */
	private int rgb555ToArgb(int rgb555) {
		int red = expand5(rgb555 & 31);
		int green = expand5((rgb555 >> 5) & 31);
		int blue = expand5((rgb555 >> 10) & 31);

		return 0xFF00_0000 | (red << 16) | (green << 8) | blue;
	}

	private int expand5(int value) {
		// Copies the top bits into the low three, so 31 becomes 255, 0 stays 0 and 16 gives 128 |
		// 4 = 132.
		return (value << 3) | (value >> 2);
	}
}
