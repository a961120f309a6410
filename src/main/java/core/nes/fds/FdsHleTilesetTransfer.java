package core.nes.fds;

/**
 * Transferencia de tiles entre memoria de CPU y VRAM para la rutina de carga
 * de tiles del BIOS FDS.
 */
public final class FdsHleTilesetTransfer {
	/**
	 * Bytes de argumento en línea que siguen a la llamada.
	 */
	public static final int INLINE_ARGUMENT_BYTES = 2;
	public static final int LOAD_TILESET = 0xEBAF;

	private static final int FORMAT_MASK = 0x0C;
	private static final int PLANE_BYTES = 8;
	private static final int READ_MODE = 0x02;

	private FdsHleTilesetTransfer() {
	}

	public static Result transferFromInlinePointer(int operandStart, int mode, int tileCount,
			int upperTileOffset, FdsHleMemory memory) {
		if (memory == null)
			throw new IllegalArgumentException("Memoria FDS HLE requerida");
		// X = 0 is taken as 256 tiles.
		int pointer = read16(memory, operandStart);
		int count = tileCount & 0xFF;
		if (count == 0)
			count = 256;
		// Bit 1 of A selects a read from VRAM into CPU memory; bit 0 chooses a fill of $00 or $FF;
		// bits 2-3 choose the format.
		boolean reading = (mode & READ_MODE) != 0;

		int format = mode & FORMAT_MASK;
		int fill = (mode & 0x01) == 0 ? 0x00 : 0xFF;

		// Guarda A, X e Y en las temporales $04, $02 y $03.
		memory.writeCpu(0x0004, mode);
		memory.writeCpu(0x0002, tileCount);
		memory.writeCpu(0x0003, upperTileOffset);
		pointer(memory, pointer);

		// $0005/$0006 guardan la dirección de retorno del JSR.
		int returnAddress = (operandStart - 1) & 0xFFFF;
		memory.writeCpu(0x0005, returnAddress & 0xFF);
		memory.writeCpu(0x0006, returnAddress >>> 8 & 0xFF);

		// Lee PPUSTATUS y limpia el bit 2 (incremento de VRAM) de la copia de PPUCTRL.
		memory.readCpu(0x2002);
		int controlMask = memory.readCpu(0x00FF) & 0xFB;
		memory.writeCpu(0x00FF, controlMask);
		memory.writeCpu(0x2000, controlMask);

		// Dirección VRAM: Y como byte alto y los bits 7-4 de A como byte bajo.
		memory.writeCpu(0x2006, upperTileOffset);
		memory.writeCpu(0x2006, mode & 0xF0);
		// From here on $0003 holds the fill/XOR byte, no longer Y.
		memory.writeCpu(0x0003, fill);
		VramCursor vram = new VramCursor(memory, ((mode & 0xF0) | (upperTileOffset << 8)) & 0x3FFF,
				reading);
		for (int tile = 0; tile < count; tile++) {
			if (format == 0x00) {
				transferPlane(memory, vram, pointer, reading);
				transferPlane(memory, vram, (pointer + PLANE_BYTES) & 0xFFFF, reading);
				pointer += PLANE_BYTES * 2;
			} else if (format == 0x08) {
				fillPlane(vram, fill, reading);
				transferPlane(memory, vram, pointer, reading);
				pointer += PLANE_BYTES;
			} else if (format == 0x04) {
				transferPlane(memory, vram, pointer, reading);
				fillPlane(vram, fill, reading);
				pointer += PLANE_BYTES;
			} else {
				// El primer plano usa $0003 como máscara XOR; el segundo
				// plano se copia directamente
				for (int index = 0; index < PLANE_BYTES; index++)
					vram.write(readSource(memory, pointer + index) ^ fill);
				transferPlane(memory, vram, pointer, reading);
				pointer += PLANE_BYTES;
			}

			pointer &= 0xFFFF;
			// Actualiza el puntero de origen en $00/$01 tras cada tile.
			pointer(memory, pointer);
			memory.writeCpu(0x0002, count - tile - 1);
		}
		vram.finish();
		// The cost is 64 plus 16 per tile, so 2 tiles cost 96. A returns the high byte of the
		// final source pointer.
		return new Result(64 + count * 16, pointer >>> 8, reading);
	}

	private static void transferPlane(FdsHleMemory memory, VramCursor vram, int pointer, boolean reading) {
		for (int index = 0; index < PLANE_BYTES; index++) {
			int cpuAddress = (pointer + index) & 0xFFFF;
			if (reading)
				memory.writeCpu(cpuAddress, vram.read());
			else
				vram.write(readSource(memory, cpuAddress));
		}
	}

	private static void fillPlane(VramCursor vram, int value, boolean reading) {
		for (int index = 0; index < PLANE_BYTES; index++) {
			if (reading)
				vram.read();
			else
				vram.write(value);
		}
	}

	private static void pointer(FdsHleMemory memory, int pointer) {
		memory.writeCpu(0x0000, pointer & 0xFF);
		memory.writeCpu(0x0001, pointer >>> 8);
	}

	private static int readSource(FdsHleMemory memory, int address) {
		int cpuAddress = address & 0xFFFF;
		// Sources at $E000 and above are read from the built-in BIOS tile data, not from CPU
		// memory.
		if (cpuAddress >= 0xE000)
			return FdsHleBiosTileData.read(cpuAddress);
		return memory.readCpu(cpuAddress);
	}

	private static int read16(FdsHleMemory memory, int address) {
		return memory.readCpu(address & 0xFFFF)
				| (memory.readCpu((address + 1) & 0xFFFF) << 8);
	}

	public static final class Result {
		private final int cycles;
		private final int accumulator;
		private final boolean reading;

		private Result(int cycles, int accumulator, boolean reading) {
			this.cycles = cycles;
			this.accumulator = accumulator;
			this.reading = reading;
		}

		public int cycles() {
			return cycles;
		}

		public int a() {
			return accumulator;
		}

		public int status(int current) {
			// Clears N, V and C, sets Z, and sets C only for a read.
			return (current & ~0x83) | 0x02 | (reading ? 1 : 0);
		}
	}

	private static final class VramCursor {
		private final FdsHleMemory memory;
		private final boolean reading;
		private int address;
		private int buffer;

		/**
		 * In read mode a dummy read first fills the buffer, the same as the PPUDATA read delay.
		 */
		VramCursor(FdsHleMemory memory, int address, boolean reading) {
			this.memory = memory;
			this.address = address;
			this.reading = reading;
			if (reading)
				read();
		}

		int read() {
			int result = buffer;
			if ((address & 0x3FFF) >= 0x3F00) {
				result = memory.readPpu(address & 0x3FFF);
				// La paleta se lee al instante; el búfer toma la VRAM situada 0x1000 más abajo
				buffer = memory.readPpu((address - 0x1000) & 0x3FFF);
			} else {
				buffer = memory.readPpu(address & 0x3FFF);
			}

			address = (address + 1) & 0x3FFF;
			return result;
		}

		void write(int value) {
			memory.writePpu(address, value);
			address = (address + 1) & 0x3FFF;
		}

		void finish() {
			if (reading) {
				// Recarga el búfer de PPUDATA desde la última dirección leída.
				int back = (address - 1) & 0x3FFF;
				memory.writeCpu(0x2006, back >>> 8);
				memory.writeCpu(0x2006, back & 0xFF);
				memory.readCpu(0x2007);
			}
			// En ambos modos PPUADDR queda en la dirección siguiente al último dato.
			memory.writeCpu(0x2006, address >>> 8);
			memory.writeCpu(0x2006, address & 0xFF);
		}
	}
}
