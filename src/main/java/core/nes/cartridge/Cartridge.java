package core.nes.cartridge;

import core.nes.mapper.Mapper;

/**
 * Cartridge is everything that can set a semi-permanent state between
 * frames: PRG mapping, CHR banks, mirroring and battery/PRG RAM.
 * 
 * It exposes only normalized CPU and PPU accesses, all delegated to the mapper.
 */
public final class Cartridge {
    private final CartridgeHeader header;
    private final Mapper mapper;
    private final byte[] trainer;

    public Cartridge(CartridgeHeader header, Mapper mapper) {
        // Cartridges without a trainer pass an empty array, so reset() always hands the mapper a
        // non-null trainer.
        this(header, mapper, new byte[0]);
    }

    public Cartridge(CartridgeHeader header, Mapper mapper, byte[] trainer) {
        this.header = header;
        this.mapper = mapper;
        // A null trainer becomes an empty array, and the caller's array is cloned, so later edits
        // to it cannot change what reset() loads.
        this.trainer = trainer == null ? new byte[0] : trainer.clone();
    }

    public CartridgeHeader getHeader() {
        return header;
    }

    /**
     * Returns the mapper as the requested type, or null when the type is null or does not match,
     * so callers can reach board-specific features without casting blindly.
     */
    public <T> T mapperAs(Class<T> type) {
        if (type != null && type.isInstance(mapper)) {
            return type.cast(mapper);
        }
        return null;
    }

    public int cpuRead(int address) {
        return mapper.cpuRead(address);
    }

    public void cpuWrite(int address, int value) {
        mapper.cpuWrite(address, value);
    }

    public int ppuRead(int address) {
        return mapper.ppuRead(address);
    }

    /** True when PPU reads have no side effects in the mapper. */
    public boolean hasSideEffectFreePpuReads() {
        return mapper.hasSideEffectFreePpuReads();
    }

    /** Reads a pattern-table (CHR) byte through the mapper's pattern-fetch path. */
    public int ppuReadPattern(int address) {
        return mapper.ppuReadPattern(address);
    }

    public void ppuWrite(int address, int value) {
        mapper.ppuWrite(address, value);
    }

    /** Reads a PPU nametable byte through the mapper. */
    public int ppuReadNametable(int address) {
        return mapper.ppuReadNametable(address);
    }

    /** Supplies mapper-managed bytes during extended-attribute rendering. */
    public int ppuReadExtendedAttribute(int tileAddress, int coarseX, int coarseY) {
        return mapper.ppuReadExtendedAttribute(tileAddress, coarseX, coarseY);
    }

    /** Lets the mapper intercept a PPU nametable write. */
    public boolean ppuWriteNametable(int address, int value) {
        return mapper.ppuWriteNametable(address, value);
    }

    /** Current nametable mirroring decided by the mapper. */
    public Mirroring getMirroring() {
        return mapper.getMirroring();
    }

    public void reset() {
        // The mapper resets first and the trainer is loaded after, so the reset cannot wipe the
        // trainer bytes again.
        mapper.reset();
        mapper.loadTrainer(trainer);
    }

    /** Notifies mappers that rendering advanced to a new scanline. */
    public void onPpuScanline() {
        mapper.onPpuScanline();
    }

    /** Clocks mapper-owned timers on the CPU cycle. */
    public void onCpuCycle() {
        mapper.onCpuCycle();
    }

    /** Mapper-driven IRQ line to the CPU. */
    public boolean isIrqAsserted() {
        return mapper.isIrqAsserted();
    }

    /** Snapshot de la PRG-RAM/SaveRAM. */
    public byte[] saveRam() {
        return mapper.saveRam();
    }

    /** Restaura la SaveRAM desde un snapshot. */
    public void loadRam(byte[] data) {
        mapper.loadRam(data);
    }

    /**
     * The opaque state format belongs to the mapper; loadState must receive bytes produced by the
     * same mapper's saveState.
     */
    public byte[] saveState() {
        return mapper.saveState();
    }

    public void loadState(byte[] state) {
        mapper.loadState(state);
    }
}
