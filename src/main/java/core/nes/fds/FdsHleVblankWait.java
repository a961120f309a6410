package core.nes.fds;

public final class FdsHleVblankWait {
	public static final int VINT_WAIT = 0xE1B2;

	static final int NMI_RETURN = 0xFA40;

	private static final int WAIT_BODY = 0xFA00;

	private FdsHleVblankWait() {
	}

	static void install(byte[] biosImage) {
		FdsHleBiosWriter.writeJump(biosImage, VINT_WAIT, WAIT_BODY);

		// Activa NMI en PPUCTRL y espera en un bucle infinito.
		FdsHleBiosProgram.at(WAIT_BODY)
				.emit(0x48, 0xAD, 0x00, 0x01, 0x48)
				.emit(0xA9, 0x00, 0x8D, 0x00, 0x01)
				.emit(0xA5, 0xFF, 0x09, 0x80, 0x85, 0xFF, 0x8D, 0x00, 0x20)
				.label("wait")
				.absoluteLabel(0x4C, "wait")
				.install(biosImage);

		// Desactiva NMI, descarta el marco de interrupción y restaura $0100.
		FdsHleBiosProgram.at(NMI_RETURN)
				.emit(0xA5, 0xFF, 0x29, 0x7F, 0x85, 0xFF, 0x8D, 0x00, 0x20)
				.emit(0xAD, 0x02, 0x20)
				.emit(0x68, 0x68, 0x68)
				.emit(0x68, 0x8D, 0x00, 0x01)
				.emit(0x68, 0x60)
				.install(biosImage);
	}
}
