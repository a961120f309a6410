package core.nes.fds;

/**
 * Acceso mínimo requerido por las rutinas BIOS que se implementan en alto nivel.
 */
public interface FdsHleMemory extends FdsDiskFileLoader.Target {
    int readCpu(int address);

    /**
     * Reads from the PPU are optional; the default throws.
     */
    default int readPpu(int address) {
        throw new UnsupportedOperationException("Lectura PPU HLE no disponible");
    }
}
