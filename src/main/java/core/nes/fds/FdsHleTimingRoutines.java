/*
 * Installs delay code into a BIOS image: a short loop at 0xE149, a jump from 0xE153 to a
 * nested-loop body at 0xE660, and the vblank wait routine. The dispatcher intercepts these same
 * two entry addresses and emulates them directly.
 */
package core.nes.fds;

final class FdsHleTimingRoutines {
	private static final int DELAY_131 = 0xE149;
	private static final int DELAY_MS = 0xE153;
	private static final int DELAY_MS_BODY = 0xE660;

	private FdsHleTimingRoutines() {
	}

	static void install(byte[] biosImage) {
		delay131Program().install(biosImage);
		FdsHleBiosWriter.writeJump(biosImage, DELAY_MS, DELAY_MS_BODY);
		FdsHleVblankWait.install(biosImage);
		delayMsProgram().install(biosImage);
	}

	private static FdsHleBiosProgram delay131Program() {
		return FdsHleBiosProgram.at(DELAY_131)
				.emit(0x18)
				.emit(0x48)
				.emit(0xA9, 0xE9)
				.label("loop")
				.emit(0x69, 0x01)
				.branch(0x90, "loop")
				.emit(0x68)
				.emit(0x60);
	}

	private static FdsHleBiosProgram delayMsProgram() {
		return FdsHleBiosProgram.at(DELAY_MS_BODY)
				.label("outer")
				.emit(0xA2, 0xFF)
				.label("inner")
				.emit(0xCA)
				.branch(0xD0, "inner")
				.emit(0x88)
				.branch(0xD0, "outer")
				.label("done")
				.emit(0x60);
	}
}
