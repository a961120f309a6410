/*
 * Filters file-load writes before they reach another target. CPU writes survive only at
 * $6000–$DFFF, or at RAM $0200–$07FF and its mirrors below $2000. PPU writes go straight through.
 */
package core.nes.fds;

/**
 * Deja pasar solo las escrituras de CPU a direcciones sin efectos secundarios;
 * las escrituras PPU se reenvían sin filtrar.
 */
public final class FdsHleFileLoadTarget implements FdsDiskFileLoader.Target {
    private final FdsDiskFileLoader.Target target;

    /**
     * A null target is refused here, so the forwarding methods do not need their own check.
     */
    private FdsHleFileLoadTarget(FdsDiskFileLoader.Target target) {
        if (target == null) {
            throw new IllegalArgumentException("Destino de carga HLE FDS requerido");
        }
        this.target = target;
    }

    public static FdsDiskFileLoader.Target sideEffectFree(FdsDiskFileLoader.Target target) {
        return new FdsHleFileLoadTarget(target);
    }

    @Override
    public void writeCpu(int address, int value) {
        int cpuAddress = address & 0xFFFF;
        if (isSideEffectFreeCpuLoadAddress(cpuAddress)) {
            target.writeCpu(cpuAddress, value);
        }
    }

    @Override
    public void writePpu(int address, int value) {
        target.writePpu(address, value);
    }

    public static boolean isSideEffectFreeCpuLoadAddress(int address) {
        int cpuAddress = address & 0xFFFF;
        if (cpuAddress >= 0x6000 && cpuAddress <= 0xDFFF) {
            return true;
        }
        if (cpuAddress >= 0x2000) {
            return false;
        }
        // Below $2000 the address is folded with & $07FF. For example, $0A00 folds to $0200 and
        // passes, while $0900 folds to $0100 and is dropped.
        int ramAddress = address & 0x07FF;
        return ramAddress >= 0x0200 && ramAddress <= 0x07FF;
    }
}
