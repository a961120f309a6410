/*
 * Holds two 64-byte palette tables, one for background and one for objects, each reached through
 * its own index register with optional auto-increment. Each table holds 8 palettes of 4 colours,
 * with two bytes per colour stored low byte first. Reset fills every palette with a four-step
 * grayscale and clears both indexes and both auto-increment flags. The colorizer reads whole
 * colours through readBackgroundColor15 and readObjectColor15, bypassing the index and data
 * registers.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * CGB background/object palette RAM. RGB555 is stored little-endian; indexes auto-increment
 * independently and wrap only within the palette RAM.
 */
public final class ColorPaletteRam implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Grayscale ramp for colour numbers 0 to 3, running from full intensity down to zero in every
	 * channel.
	 */
	private static final int[] DEFAULT_GRAYSCALE = {rgb555(31,31,31), rgb555(21,21,21), rgb555(10,10,10), rgb555(0,0,0)};

	private final byte[] bgPalette = new byte[64];
	private final byte[] objPalette = new byte[64];

	private int bgIndex;
	private int objIndex;
	private boolean bgAutoIncrement;
	private boolean objAutoIncrement;

	public ColorPaletteRam() { reset(); }

	public void reset() {
		fillDefaultPalette(bgPalette);
		fillDefaultPalette(objPalette);
		bgIndex = objIndex = 0;
		bgAutoIncrement = objAutoIncrement = false;
	}

	/**
	 * Bit 7 reports auto-increment and bits 0 to 5 report the index; bit 6 always reads as 0.
	 */
	public int readBgIndex() { return (bgIndex & 0x3F) | (bgAutoIncrement ? 0x80 : 0); }
	public int readObjIndex() { return (objIndex & 0x3F) | (objAutoIncrement ? 0x80 : 0); }

	public void writeBgIndex(int data) {
		bgIndex = data & 0x3F;
		bgAutoIncrement = (data & 0x80) != 0;
	}

	public void writeObjIndex(int data) {
		objIndex = data & 0x3F;
		objAutoIncrement = (data & 0x80) != 0;
	}

	public int readBgData() { return bgPalette[bgIndex & 0x3F] & 0xFF; }
	public int readObjData() { return objPalette[objIndex & 0x3F] & 0xFF; }

	/**
	 * With auto-increment set, an index of 63 wraps to 0 after the write; reads never advance the
	 * index.
	 */
	public void writeBgData(int data) {
		bgPalette[bgIndex & 0x3F] = (byte) data;
		if (bgAutoIncrement) bgIndex = (bgIndex + 1) & 0x3F;
	}

	public void writeObjData(int data) {
		objPalette[objIndex & 0x3F] = (byte) data;
		if (objAutoIncrement) objIndex = (objIndex + 1) & 0x3F;
	}

	public int readBackgroundColor15(int paletteIndex, int lineColorIndex) {
		return readColor15(bgPalette, paletteIndex, lineColorIndex);
	}

	public int readObjectColor15(int paletteIndex, int lineColorIndex) {
		return readColor15(objPalette, paletteIndex, lineColorIndex);
	}

	private int readColor15(byte[] table, int paletteIndex, int lineColorIndex) {
		// Palette 2, colour 3 gives (2 << 3) | (3 << 1) = 22, so bytes 22 and 23 form the colour.
		int address = ((paletteIndex & 7) << 3) | ((lineColorIndex & 3) << 1);
		int low = table[address] & 0xFF;
		int high = table[(address + 1) & 0x3F] & 0xFF;
		return (high << 8) | low;
	}

	private void fillDefaultPalette(byte[] table) {
		for (int palette = 0; palette < 8; palette++) {
			for (int color = 0; color < 4; color++) {
				int address = (palette << 3) | (color << 1);
				int value = DEFAULT_GRAYSCALE[color];
				table[address] = (byte) value;
				// Keeps bits 8 to 14 of the colour, so the high byte never has bit 7 set.
				table[address + 1] = (byte) ((value >> 8) & 0x7F);
			}
		}
	}

	private static int rgb555(int red, int green, int blue) {
		return (red & 31) | ((green & 31) << 5) | ((blue & 31) << 10);
	}
}
