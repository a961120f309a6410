/*
 * Writes the files of one parsed side into memory through a caller-supplied Target. Program files
 * go to the CPU address space, and character and name-table files go to the PPU address space.
 * Each file's bytes are written one by one from its load address, with the address masked to the
 * target space. The report tallies loaded, skipped and unsupported files, plus bytes written and
 * bytes whose address wrapped. Files load in catalog order, so a later file overwrites any
 * overlapping bytes of an earlier one.
 */
package core.nes.fds;

public final class FdsDiskFileLoader {
    public static final int TYPE_PROGRAM = 0;
    public static final int TYPE_CHARACTER = 1;
    public static final int TYPE_NAME_TABLE = 2;

    private FdsDiskFileLoader() {
    }

    /**
     * Undeclared entries are skipped and counted as skipped.
     */
    public static FdsDiskLoadReport loadDeclaredFiles(FdsDiskSideCatalog catalog, Target target) {
        return loadFiles(catalog, target, false);
    }

    public static FdsDiskLoadReport loadAllFiles(FdsDiskSideCatalog catalog, Target target) {
        return loadFiles(catalog, target, true);
    }

    private static FdsDiskLoadReport loadFiles(
            FdsDiskSideCatalog catalog,
            Target target,
            boolean includeUndeclared) {
        if (catalog == null) {
            throw new IllegalArgumentException("Lado FDS requerido");
        }
        if (target == null) {
            throw new IllegalArgumentException("Destino de carga FDS requerido");
        }
        int loaded = 0;
        int skipped = 0;
        int unsupported = 0;
        int programBytes = 0;
        int ppuBytes = 0;
        int programWrapped = 0;
        int ppuWrapped = 0;
        for (FdsDiskFileEntry file : catalog.files()) {
            if (!file.isDeclared() && !includeUndeclared) {
                skipped++;
                continue;
            }
            LoadResult result = loadFile(file, target);
            // Files of any type other than 0, 1 or 2 write nothing and are counted as unsupported.
            if (!result.supported) {
                unsupported++;
                continue;
            }
            loaded++;
            if (file.type() == TYPE_PROGRAM) {
                programBytes += result.bytes;
                programWrapped += result.wrappedOrMirroredBytes;
            } else {
                ppuBytes += result.bytes;
                ppuWrapped += result.wrappedOrMirroredBytes;
            }
        }
        return new FdsDiskLoadReport(
                loaded,
                skipped,
                unsupported,
                programBytes,
                ppuBytes,
                programWrapped,
                ppuWrapped);
    }

    private static LoadResult loadFile(FdsDiskFileEntry file, Target target) {
        byte[] data = file.data();
        return switch (file.type()) {
            // CPU addresses are masked to 16 bits and PPU addresses to 14 bits.
            case TYPE_PROGRAM -> copy(data, file.loadAddress(), 0xffff, target::writeCpu);
            case TYPE_CHARACTER, TYPE_NAME_TABLE ->
                copy(data, file.loadAddress(), 0x3fff, target::writePpu);
            default -> LoadResult.unsupported();
        };
    }

    private static LoadResult copy(
            byte[] data,
            int baseAddress,
            int mask,
            MemoryWriter writer) {
        int wrapped = 0;
        for (int i = 0; i < data.length; i++) {
            int address = baseAddress + i;
            int masked = address & mask;
            // Counts each byte whose address went past the mask. For example, 32 bytes at PPU
            // address 0x3FF0 write 16 bytes to 0x3FF0..0x3FFF and 16 to 0x0000..0x000F, giving 16
            // wrapped.
            if (address != masked) {
                wrapped++;
            }
            writer.write(masked, data[i] & 0xff);
        }
        return LoadResult.loaded(data.length, wrapped);
    }

    public interface Target {
        void writeCpu(int address, int value);

        void writePpu(int address, int value);
    }

    private interface MemoryWriter {
        void write(int address, int value);
    }

    /**
     * Outcome for one file; an unsupported result carries zero counts, and its bytes are not added
     * to the totals.
     */
    private static final class LoadResult {
        private final boolean supported;
        private final int bytes;
        private final int wrappedOrMirroredBytes;

        private LoadResult(boolean supported, int bytes, int wrappedOrMirroredBytes) {
            this.supported = supported;
            this.bytes = bytes;
            this.wrappedOrMirroredBytes = wrappedOrMirroredBytes;
        }

        private static LoadResult loaded(int bytes, int wrappedOrMirroredBytes) {
            return new LoadResult(true, bytes, wrappedOrMirroredBytes);
        }

        private static LoadResult unsupported() {
            return new LoadResult(false, 0, 0);
        }
    }
}
