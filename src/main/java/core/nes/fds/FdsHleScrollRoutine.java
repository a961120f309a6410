/*
 * Patches a BIOS image in place: writes 26 bytes at 0xE97D, redirects two entry points with jumps,
 * and writes a 19-byte body at SET_SCROLL_BODY.
 */
package core.nes.fds;

/**
 * Redirige la rutina de scroll del BIOS a un cuerpo que escribe PPUSCROLL y
 * PPUCTRL.
 */
final class FdsHleScrollRoutine {
	private static final int SET_SCROLL = 0xEAEA;
	private static final int SET_SCROLL_BODY = 0xE0B0;
	private static final int SET_SCROLL_SKIP_STATUS = 0xEAED;
	private static final int SET_SCROLL_AFTER_STATUS_READ = 0xE0B3;

	private FdsHleScrollRoutine() {
	}

	static void install(byte[] biosImage) {
		FdsHleBiosWriter.writeBytes(biosImage, 0xE97D, new int[] { 0xA9, 0x08, 0x85,
				0x00, 0xA5, 0x02, 0x0A, 0x26, 0x00, 0x0A, 0x26, 0x00, 0x29, 0xE0, 0x85,
				0x01, 0xA5, 0x03, 0x4A, 0x4A, 0x4A, 0x05, 0x01, 0x85, 0x01, 0x60 });
		FdsHleBiosWriter.writeJump(biosImage, SET_SCROLL, SET_SCROLL_BODY);
		// This target lies three bytes into the body at 0xE0B0, so callers entering through
		// SET_SCROLL_SKIP_STATUS bypass the body's first three bytes.
		FdsHleBiosWriter.writeJump(biosImage, SET_SCROLL_SKIP_STATUS, SET_SCROLL_AFTER_STATUS_READ);
		FdsHleBiosWriter.writeBytes(biosImage, SET_SCROLL_BODY, new int[] { 0xAD, 0x02, 0x20,
				0xA5, 0xFD, 0x8D, 0x05, 0x20, 0xA5, 0xFC, 0x8D, 0x05, 0x20, 0xA5,
				0xFF, 0x8D, 0x00, 0x20, 0x60 });
	}
}
