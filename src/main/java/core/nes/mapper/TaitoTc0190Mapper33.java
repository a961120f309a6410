/*
 * Banks two switchable 8 KiB PRG windows at 0x8000 and 0xA000, with the second-last and last banks
 * fixed above them, and eight 1 KiB CHR windows set as 2 KiB pairs or singly. Registers are
 * decoded from address bits 15-13 and 1-0, so each one repeats throughout its 8 KiB region. The
 * mapper48 flag moves the mirroring bit from 0x8000 to 0xE000 and turns on a scanline counter.
 * onPpuScanline reloads or decrements that counter and sets irqAsserted at zero while enabled;
 * only a 0xC003 write or reset clears it.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 33 Taito TC0190; en modo mapper48 añade IRQ por scanline. */
public final class TaitoTc0190Mapper33 implements Mapper {
    private static final int PRG_8K = 0x2000;
    private static final int CHR_1K = 0x0400;

    private final byte[] prgRom;
    private final byte[] chrRom;
    private final boolean mapper48;
    private final int[] chrBanks = new int[8];
    private final int[] prgBanks = new int[2];
    private Mirroring mirroring;
    private int irqLatch;
    private int irqCounter;
    private boolean irqReloadPending;
    private boolean irqEnabled;
    private boolean irqAsserted;

    public TaitoTc0190Mapper33(byte[] prgData, byte[] chrData, Mirroring initialMirroring, boolean mapper48) {
        // Needs at least 32 KiB of PRG and 8 KiB of CHR; there is no CHR RAM fallback.
        if (prgData == null || prgData.length < PRG_8K * 4 || chrData == null || chrData.length < CHR_1K * 8) {
            throw new IllegalArgumentException("Mapper 33 requiere PRG y CHR ROM");
        }
        prgRom = prgData.clone();
        chrRom = chrData.clone();
        this.mapper48 = mapper48;
        mirroring = initialMirroring;
        reset();
    }

    /**
     * Defaults to plain mapper 33 mode.
     */
    public TaitoTc0190Mapper33(byte[] prgData, byte[] chrData, Mirroring initialMirroring) {
        this(prgData, chrData, initialMirroring, false);
    }

    @Override public int cpuRead(int rawAddress) {
        int address = rawAddress & 0xffff;
        if (address < 0x8000) return 0;
        int bankCount = Math.max(1, prgRom.length / PRG_8K);
        int bank = address < 0xa000 ? prgBanks[0]
                : address < 0xc000 ? prgBanks[1]
                : address < 0xe000 ? bankCount - 2 : bankCount - 1;
        bank = Math.floorMod(bank, bankCount);
        int offset = bank * PRG_8K + (rawAddress & PRG_8K - 1);
        return prgRom[offset % prgRom.length] & 0xff;
    }

    @Override public void cpuWrite(int rawAddress, int rawValue) {
        int value = rawValue & 0xff;
        // The mask keeps A15-A13 and A1-A0, so for example 0x9FFE decodes as 0x8002.
        int register = rawAddress & 0xe003;
        switch (register) {
            case 0x8000 -> {
                prgBanks[0] = rawValue & 0x3f;
                // In mapper48 mode bit 6 is ignored here, and 0xE000 sets mirroring instead.
                if (!mapper48) mirroring = (rawValue & 0x40) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
            }
            case 0x8001 -> prgBanks[1] = rawValue & 0x3f;
            case 0x8002 -> setChr2k(0, value);
            case 0x8003 -> setChr2k(2, value);
            // These four registers set the single 1 KiB windows 4-7, at PPU 0x1000-0x1FFF.
            case 0xa000, 0xa001, 0xa002, 0xa003 -> chrBanks[(rawAddress & 3) + 4] = value;
            case 0xc000 -> {
                // The latch is stored inverted: writing 0xFC gives a latch of 3.
                if (mapper48) irqLatch = value ^ 0xff;
            }
            case 0xc001 -> {
                // The reload is deferred to the next onPpuScanline call.
                if (mapper48) irqReloadPending = true;
            }
            case 0xc002 -> {
                if (mapper48) irqEnabled = true;
            }
            case 0xc003 -> {
                if (mapper48) {
                    irqEnabled = false;
                    irqAsserted = false;
                }
            }
            case 0xe000 -> {
                if (mapper48) mirroring = (rawValue & 0x40) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
            }
            default -> { }
        }
    }

    @Override public int ppuRead(int address) {
        int bank = chrBanks[(address & 0x1fff) / CHR_1K];
        int bankCount = Math.max(1, chrRom.length / CHR_1K);
        int normalized = Math.floorMod(bank, bankCount);
        int offset = normalized * CHR_1K + (address & CHR_1K - 1);
        return chrRom[offset % chrRom.length] & 0xff;
    }

    @Override public void ppuWrite(int address, int value) { /* CHR ROM. */ }

    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        prgBanks[0] = 0;
        prgBanks[1] = 1;
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
        irqLatch = 0;
        irqCounter = 0;
        irqReloadPending = false;
        irqEnabled = false;
        irqAsserted = false;
    }

    @Override public void onPpuScanline() {
        if (!mapper48) return;
        // Example: with a latch of 3, the reloading call sets 3, and the following calls give 2, 1
        // and then 0, which asserts. A latch of 0 asserts on every call while enabled.
        if (irqCounter == 0 || irqReloadPending) {
            irqCounter = irqLatch & 0xff;
            irqReloadPending = false;
        } else {
            irqCounter = irqCounter - 1 & 0xff;
        }
        if (irqCounter == 0 && irqEnabled) irqAsserted = true;
    }

    /**
     * Outside mapper48 mode no IRQ is ever reported.
     */
    @Override public boolean isIrqAsserted() { return mapper48 && irqAsserted; }

    private void setChr2k(int pair, int value) {
        // The 2 KiB value is in 2 KiB units in both mapper33 and mapper48 (doubled to 1 KiB
        // units).
        int base = (value & 0xff) << 1;
        // Example: value 5 maps windows pair and pair+1 to 1 KiB banks 10 and 11.
        chrBanks[pair] = base;
        chrBanks[pair + 1] = base + 1;
    }
}
