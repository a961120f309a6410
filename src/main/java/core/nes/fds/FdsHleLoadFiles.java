/*
 * Performs the BIOS file-load call in Java. Two little-endian pointers at the call site give the
 * expected disk ID and a list of file IDs, and a catalog side is chosen to match that ID. The
 * declared files on that side whose IDs were listed are then loaded through the CPU address filter
 * of FdsHleFileLoadTarget. The loaded count goes to $0E and into the Result.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.List;

/**
 * High-level {@code loadFiles}: reads the inline disk ID and file list
 * pointers and loads the requested files from the disk catalog.
 */
public final class FdsHleLoadFiles {
    public static final int ROUTINE_ADDRESS = 0xE1F8;
    /**
     * Matches the ADC #$04 return-address bump in the LOAD_FILES stub installed at this same
     * address, which skips these four inline bytes.
     */
    public static final int INLINE_ARGUMENT_BYTES = 4;

    /**
     * The list is scanned for at most 20 bytes, so a list with no $FF terminator stops after 20
     * IDs.
     */
    private static final int MAX_FILE_LIST_IDS = 20;
    private static final int FILE_LIST_END = 0xFF;
    private static final int ERROR_NONE = 0x00;
    private static final int ERROR_NOT_ALL_LOADED = 0x40;

    private final FdsDiskCatalog catalog;

    public FdsHleLoadFiles(FdsDiskCatalog catalog) {
        if (catalog == null) {
            throw new IllegalArgumentException("Catalogo FDS requerido");
        }
        this.catalog = catalog;
    }

    public Result loadFromInlineArguments(int returnAddress, FdsHleMemory memory) {
        // -1 means no preferred side, since selectSide only tries the preferred index when it is 0
        // or more.
        return loadFromInlineArguments(returnAddress, memory, -1);
    }

    public Result loadFromInlineArguments(int returnAddress, FdsHleMemory memory, int preferredSide) {
        if (memory == null) {
            throw new IllegalArgumentException("Memoria FDS HLE requerida");
        }

        // Cleared first, so the side-not-found return leaves $0E at 0.
        memory.writeCpu(0x0E, 0x00);
        // The inline bytes start at returnAddress itself. For example, $8000/$8001 give the disk
        // ID pointer and $8002/$8003 the file list pointer.
        int diskId = read16(memory, returnAddress);
        int fileList = read16(memory, returnAddress + 2);

        FdsDiskSideCatalog side = selectSide(FdsDiskId.fromMemory(memory, diskId), preferredSide);
        if (side == null) {
            return Result.error(ERROR_NOT_ALL_LOADED);
        }
        boolean[] requested = readRequestedFileIds(side, memory, fileList);
        List<FdsDiskFileEntry> selected = new ArrayList<>();
        for (FdsDiskFileEntry file : side.files()) {
            // Masking keeps the ID a valid index into the 256-entry request array.
            int fileId = file.fileId() & 0xFF;
            if (file.isDeclared() && requested[fileId]) {
                selected.add(file);
            }
        }

        // A fresh side catalog holding only the selected files goes to the loader, so unrequested
        // files on the side are not loaded.
        FdsDiskLoadReport report = FdsDiskFileLoader.loadDeclaredFiles(
                new FdsDiskSideCatalog(
                        side.sideIndex(),
                        side.bootReadFileCode(),
                        side.diskId(),
                        selected.size(),
                        selected,
                        0
                ),
                FdsHleFileLoadTarget.sideEffectFree(memory)
        );
        // Any file the loader skipped as unsupported turns the status into $40, even when others
        // loaded.
        int status = report.skippedUnsupportedFileCount() == 0
                ? ERROR_NONE
                : ERROR_NOT_ALL_LOADED;
        memory.writeCpu(0x0E, report.loadedFileCount());
        return new Result(status, report.loadedFileCount(), side.sideIndex());
    }

    /**
     * Tries, in order, the preferred side if its ID matches, then the first side whose ID matches,
     * then the side number in the expected ID with 255 read as 0. With two sides and no match,
     * side number 1 gives side 1, 255 gives side 0, and 3 gives null.
     */
    private FdsDiskSideCatalog selectSide(FdsDiskId expected, int preferredSide) {
        if (preferredSide >= 0 && preferredSide < catalog.sides().size()) {
            FdsDiskSideCatalog preferred = catalog.sides().get(preferredSide);
            if (preferred.diskId().matches(expected)) {
                return preferred;
            }
        }
        for (FdsDiskSideCatalog side : catalog.sides()) {
            if (side.diskId().matches(expected)) {
                return side;
            }
        }

        int rawSide = expected.sideNumber();
        if (rawSide == 255) {
            rawSide = 0;
        }
        return rawSide < catalog.sides().size() ? catalog.sides().get(rawSide) : null;
    }

    /**
     * A first byte of $FF selects the boot files instead. For example, bytes 03 01 FF request IDs
     * 1 and 3.
     */
    private static boolean[] readRequestedFileIds(FdsDiskSideCatalog side,
                                                  FdsHleMemory memory,
                                                  int fileList) {
        boolean[] requested = new boolean[256];
        for (int offset = 0; offset < MAX_FILE_LIST_IDS; offset++) {
            int fileId = memory.readCpu(fileList + offset) & 0xFF;
            if (fileId == FILE_LIST_END) {
                if (offset == 0) {
                    markBootFiles(side, requested);
                }
                break;
            }
            requested[fileId] = true;
        }
        return requested;
    }

    /**
     * Marks each declared file whose ID is at most the boot read code; a code of 2 selects
     * declared IDs 0, 1 and 2.
     */
    private static void markBootFiles(FdsDiskSideCatalog side, boolean[] requested) {
        int bootReadCode = side.bootReadFileCode();
        for (FdsDiskFileEntry file : side.files()) {
            int fileId = file.fileId() & 0xFF;
            if (file.isDeclared() && fileId <= bootReadCode) {
                requested[fileId] = true;
            }
        }
    }

    private static int read16(FdsHleMemory memory, int address) {
        int low = memory.readCpu(address);
        int high = memory.readCpu(address + 1);
        return low | (high << 8);
    }

    /**
     * Error code and count are cut to one byte, and error() sets selectedSideIndex to -1.
     */
    public static final class Result {
        private final int errorCode;
        private final int loadedFileCount;
        private final int selectedSideIndex;

        private Result(int errorCode, int loadedFileCount, int selectedSideIndex) {
            this.errorCode = errorCode & 0xFF;
            this.loadedFileCount = loadedFileCount & 0xFF;
            this.selectedSideIndex = selectedSideIndex;
        }

        static Result error(int errorCode) {
            return new Result(errorCode, 0, -1);
        }

        public int errorCode() {
            return errorCode;
        }

        public int loadedFileCount() {
            return loadedFileCount;
        }

        public int selectedSideIndex() {
            return selectedSideIndex;
        }
    }
}
