/*
 * Immutable holder of seven counters that the package-private constructor fills once and the
 * getters expose. The values are stored exactly as given, with no range checks and no link between
 * them, so their meaning and consistency depend entirely on the code that builds the report.
 */
package core.nes.fds;

/**
 * Resumen de una carga HLE de archivos de disco.
 */
public final class FdsDiskLoadReport {
    /**
     * Counted apart from the two skip counters; nothing here checks that loaded plus skipped adds
     * up to any total.
     */
    private final int loadedFileCount;
    private final int skippedHiddenFileCount;
    private final int skippedUnsupportedFileCount;
    private final int cpuBytes;
    private final int ppuBytes;
    private final int cpuWrappedBytes;
    private final int ppuMirroredBytes;

    FdsDiskLoadReport(int loadedFileCount, int skippedHiddenFileCount,
                      int skippedUnsupportedFileCount, int cpuBytes,
                      int ppuBytes, int cpuWrappedBytes, int ppuMirroredBytes) {
        this.loadedFileCount = loadedFileCount;
        this.skippedHiddenFileCount = skippedHiddenFileCount;
        this.skippedUnsupportedFileCount = skippedUnsupportedFileCount;
        this.cpuBytes = cpuBytes;
        this.ppuBytes = ppuBytes;
        this.cpuWrappedBytes = cpuWrappedBytes;
        this.ppuMirroredBytes = ppuMirroredBytes;
    }

    public int loadedFileCount() { return loadedFileCount; }
    public int skippedHiddenFileCount() { return skippedHiddenFileCount; }
    public int skippedUnsupportedFileCount() { return skippedUnsupportedFileCount; }
    public int cpuBytes() { return cpuBytes; }
    public int ppuBytes() { return ppuBytes; }
    public int cpuWrappedBytes() { return cpuWrappedBytes; }
    public int ppuMirroredBytes() { return ppuMirroredBytes; }
}
