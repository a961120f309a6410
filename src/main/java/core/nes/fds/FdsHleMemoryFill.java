package core.nes.fds;

/**
 * Implementación directa de la API FDS {@code MEM_FILL}.
 *
 * <p>Rellena con el valor dado páginas completas de 256 bytes, desde la
 * primera hasta la última página indicada.</p>
 */
public final class FdsHleMemoryFill {
    public static final int MEM_FILL = 0xEAD2;

    private FdsHleMemoryFill() {
    }

    /**
     * Returns the fill value, or 0 when first > last after masking to a byte. For example, pages
     * 2..3 write $0200-$03FF.
     */
    public static int fillPages(int value, int firstPage, int lastPage, FdsHleMemory memory) {
        int first = firstPage & 0xFF;
        int last = lastPage & 0xFF;
        if (first > last) {
            return 0;
        }

        int fillValue = value & 0xFF;
        for (int page = first; page <= last; page++) {
            int pageAddress = page << 8;
            for (int offset = 0x00; offset <= 0xFF; offset++) {
                memory.writeCpu(pageAddress | offset, fillValue);
            }
        }
        return fillValue;
    }
}
