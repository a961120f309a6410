/*
 * Intercepts a CPU that is about to enter a known BIOS routine address and runs that routine in
 * Java instead. step copies the registers once and compares the program counter against a set of
 * fixed entries. It then asks the raw disk routines and finally checks the file-load entry. The
 * matching handler updates memory, and a CpuAccess completion call sets the returned registers and
 * status and skips any inline argument bytes. The return value is the cycle count to charge, and 0
 * means nothing was emulated.
 */
package core.nes.fds;

import core.nes.cpu.CpuRegisters;

public final class FdsHleRoutineDispatcher {
	/**
	 * Each completion method takes the number of inline argument bytes after the call, so
	 * execution resumes past them; the variants differ in which of A, X, Y and status they set.
	 */
	public interface CpuAccess {
		CpuRegisters copyRegisters();

		int subroutineInlineArgumentAddress();

		void completeSubroutine(int inlineBytes, int returnX, int returnY);

		void completeSubroutineWithStatus(int inlineBytes, int returnX, int returnY, int status);

		void completeSubroutineWithRegisters(int inlineBytes, int returnA, int returnX, int returnY);

		void completeSubroutineWithRegistersAndStatus(int inlineBytes, int returnA, int returnX, int returnY, int status);

		void completeSubroutinePreservingStatus(int inlineBytes, int returnX, int returnY);

	}

	/**
	 * insertedSideIndex returns -1 when the implementation does not report a side.
	 */
	public interface SideSelection {
		default int insertedSideIndex() {
			return -1;
		}

		void syncRawDiskSide();

		void selectLoadedSide(int sideIndex);
	}

	public int step(FdsHleMemory memory, FdsHleLoadFiles loadRunner,
			FdsHleRawDiskRoutines rawRoutines, CpuAccess cpuAccess, SideSelection cartridge) {
		// Without a load runner nothing is intercepted, including the routines that never use it.
		if (loadRunner == null) {
			return 0;
		}
		CpuRegisters registers = cpuAccess.copyRegisters();
		int entry = registers.getPc();
		if (entry == 0xEAD2) {
			int filled = FdsHleMemoryFill.fillPages(registers.getA(),
					registers.getX(), registers.getY(), memory);
			// A receives the fill result, X and Y come back as 0, and status clears 0x81 and sets
			// 0x02; for example, entry status 0xA5 becomes 0x26.
			cpuAccess.completeSubroutineWithRegistersAndStatus(0, filled, 0, 0,
					(registers.getStatus() & ~0x81) | 0x02);
			return 64;
		}
		if (entry == 0xE149) {
			int shortDelayStatus = FdsHleDelay.shortDelayStatus(registers.getStatus(), registers.getA());
			// The old A is returned as X, Y is kept, and the status comes from the short delay
			// helper.
			cpuAccess.completeSubroutineWithStatus(0, registers.getA(),
					registers.getY(), shortDelayStatus);
			return 131;
		}
		if (entry == 0xE153) {
			int cycles = FdsHleDelay.delayCycles(registers.getY());
			// X receives the old A and Y returns as 0; the cycle cost is derived from Y instead of
			// being fixed.
			cpuAccess.completeSubroutine(0, registers.getA(), 0);
			return cycles;
		}
		if (entry == FdsHleUtilityRoutines.RANDOM) {
			FdsHleUtilityRoutines.Result random = FdsHleUtilityRoutines.random(
					registers.getX(), registers.getY(), memory);
			cpuAccess.completeSubroutineWithRegistersAndStatus(0, random.a(),
					random.x(), random.y(), random.status(registers.getStatus()));
			return 0x60;
		}
		if (entry == FdsHleUtilityRoutines.COUNTER_LOGIC) {
			FdsHleUtilityRoutines.Result result = FdsHleUtilityRoutines.counterLogic(
					registers.getA(), registers.getX(), registers.getY(), memory);
			cpuAccess.completeSubroutineWithRegistersAndStatus(0, result.a(),
					result.x(), result.y(), result.status(registers.getStatus()));
			return 0x60;
		}
		if (entry == FdsHleTilesetTransfer.LOAD_TILESET) {
			FdsHleTilesetTransfer.Result result = FdsHleTilesetTransfer.transferFromInlinePointer(
					cpuAccess.subroutineInlineArgumentAddress(), registers.getA(),
					registers.getX(), registers.getY(), memory);
			// The two inline bytes after the call, which hold the pointer read by the transfer,
			// are skipped on return; X and Y come back as 0.
			cpuAccess.completeSubroutineWithRegistersAndStatus(2, result.a(), 0, 0,
					result.status(registers.getStatus()));
			return result.cycles();
		}
		// Raw routines are consulted only after the fixed entries, so those addresses never reach
		// them; if handle reports unhandled, control falls through to the load entry check.
		if (rawRoutines != null && rawRoutines.handles(entry)) {
			// The disk side is synced before the raw routine runs, so the routine works on the
			// current side.
			cartridge.syncRawDiskSide();
			FdsHleRawDiskRoutines.Result result = rawRoutines.handle(entry,
					registers.getA(), registers.getY(), registers.getStatus());
			if (result.handled()) {
				if (entry == 0xE7A3) {
					// Fuerza V e I, conserva el acarreo de entrada y copia A en X.
					int status = (result.status() | 0x44) & ~0x01;
					status |= registers.getStatus() & 0x01;
					cpuAccess.completeSubroutineWithRegistersAndStatus(0,
							result.a(), result.a(), result.y(),
							status);
				} else {
					cpuAccess.completeSubroutineWithStatus(0, result.a(),
							result.y(), result.status());
				}
				return result.cycles();
			}
		}
		if (entry == 0xE1F8) {
			// The load starts from the currently inserted side, and the side it ends on is then
			// selected on the cartridge.
			FdsHleLoadFiles.Result loadFiles = loadRunner.loadFromInlineArguments(
					cpuAccess.subroutineInlineArgumentAddress(), memory,
					cartridge.insertedSideIndex());
			cartridge.selectLoadedSide(loadFiles.selectedSideIndex());
			// Four inline bytes are skipped; A and X both carry the error code, and Y carries the
			// number of files loaded.
			cpuAccess.completeSubroutineWithRegisters(4,
					loadFiles.errorCode(), loadFiles.errorCode(), loadFiles.loadedFileCount());
			return 0x0040;
		}
		return 0;
	}
}
