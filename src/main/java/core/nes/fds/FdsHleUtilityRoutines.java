package core.nes.fds;

/** Utilidades del BIOS FDS basadas en datos de CPU. */
public final class FdsHleUtilityRoutines {
	public static final int RANDOM = 0xE9B1;
	public static final int COUNTER_LOGIC = 0xE9D3;

	private static final int COUNTER_RESET_VALUE = 0x09;

	private FdsHleUtilityRoutines() {
	}

	/**
	 * Desplaza a la derecha Y bytes desde la dirección X de página cero,
	 * realimentando el XOR del bit 1 de los dos primeros bytes.
	 */
	public static Result random(int x, int y, FdsHleMemory memory) {
		int pattern = x & 0xFF;
		int length = y & 0xFF;
		if (length == 0)
			length = 256;
		// $0000 is used as scratch, so the BIOS byte there is overwritten.
		int carry = memory.readCpu(pattern) & 0x02;
		memory.writeCpu(0x0000, carry);
		int feedback = (memory.readCpu((pattern + 1) & 0xFF) & 0x02) ^ memory.readCpu(0x0000);
		carry = feedback == 0 ? 0 : 1;

		// Cada byte recibe en el bit 7 el bit 0 del byte anterior.
		for (int index = 0; index < length; index++) {
			int address = pattern & 0xFF;
			int value = memory.readCpu(address);
			memory.writeCpu(address, ((value & 0xFF) >>> 1) | (carry << 7));
			carry = value & 0x01;
			pattern = (pattern + 1) & 0xFF;
		}
		// A returns the feedback bit value, X is one past the last byte shifted, and C returns the
		// bit shifted out of the last byte.
		return new Result(feedback, pattern, 0, 0x02 | carry);
	}

	/**
	 * Decrementa el contador en X, que vuelve a 9 al pasar a negativo, y después
	 * los bytes no nulos desde A (o desde Y tras el reinicio) hacia abajo hasta X.
	 */
	public static Result counterLogic(int a, int x, int y, FdsHleMemory memory) {
		int reference = x & 0xFF;
		int counter = a & 0xFF;
		int end = y & 0xFF;
		memory.writeCpu(0x0000, reference);
		int value = memory.readCpu(reference);
		// The counter resets when the decrement goes negative, so 0 becomes 9.
		boolean reset = (value - 1 & 0x80) != 0;
		memory.writeCpu(reference, (value - 1) & 0xFF);
		if (reset)
			memory.writeCpu(reference, COUNTER_RESET_VALUE);
		int index = reset ? end : counter;
		int saved;
		// The loop runs at least once and stops when the index wraps down to the reference in
		// $0000; that reference byte itself is never decremented by the loop.
		do {
			saved = memory.readCpu(index) & 0xFF;
			if (saved > 0)
				memory.writeCpu(index, saved - 1);
			index = (index - 1) & 0xFF;
		} while (index != (memory.readCpu(0x0000) & 0xFF));
		// A returns the last byte read before it was decremented; C and Z are set.
		return new Result(saved, index, end, 0x01 | 0x02);
	}

	/** Registros A/X/Y y banderas de estado resultantes. */
	public static final class Result {
		private final int accumulator;
		private final int indexX;
		private final int indexY;
		private final int statusFlags;

		private Result(int accumulator, int indexX, int indexY, int statusFlags) {
			this.accumulator = accumulator & 0xFF;
			this.indexX = indexX & 0xFF;
			this.indexY = indexY & 0xFF;
			this.statusFlags = statusFlags;
		}

		public int a() {
			return accumulator;
		}

		public int x() {
			return indexX;
		}

		public int y() {
			return indexY;
		}

		public int status(int current) {
			return (current & ~0x83) | statusFlags;
		}
	}
}
