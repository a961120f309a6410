/*
 * Seeds a load target's memory before boot with synthetic glyphs for tiles 0x20 to 0x7F, 41 tiles
 * at PPU 0x1000 built from BIOS tile data, a 16-entry background palette, and a message buffer at
 * CPU 0x40.
 */
package core.nes.fds;

/**
 * Gráficos sintéticos de arranque para el BIOS HLE de FDS.
 */
public final class FdsHleStartupGraphics {
	private static final int FIRST_TEXT_TILE = 0x20;
	private static final int LAST_TEXT_TILE = 0x7F;
	private static final int BOOT_MESSAGE_BUFFER = 0x40;
	private static final int TILE_BYTES = 16;
	private static final String BOOT_MESSAGE = "DISK READY          ";
	private static final int[] DEFAULT_BACKGROUND_PALETTE = { 0x0F, 0x30, 0x16, 0x27, 0x0F, 0x30,
			0x16, 0x27, 0x0F, 0x30, 0x16, 0x27, 0x0F, 0x30, 0x16, 0x27 };

	private FdsHleStartupGraphics() {
	}

	/**
	 * Escribe glifos sintéticos, los tiles del BIOS, la paleta de fondo y el
	 * mensaje de arranque en el búfer de CPU.
	 */
	public static void seed(FdsDiskFileLoader.Target target) {
		if (target == null)
			throw new IllegalArgumentException("Destino grafico HLE FDS requerido");
		for (int tile = FIRST_TEXT_TILE; tile <= LAST_TEXT_TILE; tile++)
			writeSyntheticGlyph(target, tile);
		// Each tile gets a first plane of 0xFF and a second plane holding the inverted BIOS row
		// from 0xE001 + tile * 8.
		for (int tile = 0; tile < 0x29; tile++) {
			int patternBase = tile * TILE_BYTES;
			int maskBase = 0x1000 + patternBase;
			for (int row = 0; row < 8; row++) {
				target.writePpu(maskBase + row, 0xFF);
				target.writePpu(patternBase + 0x1008 + row,
						FdsHleBiosTileData.read(0xE001 + tile * 8 + row) ^ 0xFF);
			}
		}
		for (int index = 0; index < DEFAULT_BACKGROUND_PALETTE.length; index++)
			target.writePpu(0x3F00 + index, DEFAULT_BACKGROUND_PALETTE[index]);

		// The buffer holds two header bytes, the length 20, twenty tile codes from 0x43, and 0xFF
		// at 0x57 directly after them.
		target.writeCpu(0x40, 0x21);
		target.writeCpu(0x41, 0xA6);
		target.writeCpu(0x42, BOOT_MESSAGE.length());
		for (int index = 0; index < BOOT_MESSAGE.length(); index++) {
			int character = BOOT_MESSAGE.charAt(index);
			// A letter maps to its code minus 0x37, so 'D' (0x44) becomes 0x0D; a space becomes
			// 0x24.
			int tileCode = character == ' ' ? 0x24 : character - 0x37;
			target.writeCpu(0x43 + index, tileCode);
		}
		target.writeCpu(0x57, 0xFF);
	}

	private static void writeSyntheticGlyph(FdsDiskFileLoader.Target target, int tile) {
		int base = tile * TILE_BYTES;
		for (int row = 0; row < 8; row++) {
			int glyphRow = glyphRow(tile, row);
			target.writePpu(base + row, glyphRow);
			target.writePpu(base + 8 + row, 0);
		}
	}

	private static int glyphRow(int tile, int row) {
		if (tile == 0x20)
			return 0;
		if (row == 0 || row == 7)
			return 0x7E;
		// Rotates the tile code left by row within 8 bits and keeps bits 1 to 5 inside a 0x42
		// frame; for example, tile 0x41 at row 2 rotates to 0x05 and yields 0x46.
		int rotated = (tile >>> (8 - row) | tile << row) & 0xFF;
		return 0x42 | (rotated & 0x3E);
	}
}
