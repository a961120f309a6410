/*
 * Patches a BIOS image so the entry at 0xE9C8 jumps to an 11-byte body written at 0xE580.
 */
package core.nes.fds;

final class FdsHleSpriteRoutine {
	private static final int SPRITE_DMA = 0xE9C8;
	private static final int SPRITE_DMA_BODY = 0xE580;

	private FdsHleSpriteRoutine() {
	}

	static void install(byte[] biosImage) {
		FdsHleBiosWriter.writeJump(biosImage, SPRITE_DMA, SPRITE_DMA_BODY);
		FdsHleBiosWriter.writeBytes(biosImage, SPRITE_DMA_BODY, new int[] { 0xA9, 0x00, 0x8D,
				0x03, 0x20, 0xA9, 0x02, 0x8D, 0x14, 0x40, 0x60 });
	}
}
