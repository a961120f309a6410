/*
 * Emulates the NES picture unit one dot at a time. clock steps a scanline and dot counter through
 * 262 lines of 341 dots, or 340 on a shortened pre-render line. At fixed dots it raises VBlank and
 * the sprite flags, reloads scroll, notifies the cartridge, and draws each visible line into an
 * ARGB frame buffer at dot 256. The CPU side goes through readRegister and writeRegister, which
 * update the control, mask, scroll and address latches, route video memory through the cartridge
 * or an internal array, and keep a per-bit decaying open-bus value. An NMI first counts down a few
 * dots and then waits in pendingNmiDelay until pollNmiDelay collects it, while some control and
 * mask writes take effect one or two dots late. saveState and loadState serialize every field in
 * one fixed order behind a magic number and version.
 */
package core.nes.ppu;

import core.nes.cartridge.Cartridge;
import core.nes.cartridge.Mirroring;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PPU 2C02 compacta con modelo estable sobre NTSC (262 scanlines).
 *
 * Reglas clave modeladas:
 *  - VBlank efectivo empieza en scanline 241, dot 1.
 *  - El pre-render se trata en la scanline 261.
 *  - En frames impares con rendering activo la scanline de pre-render pierde un dot.
 */
public final class Ppu {
    /**
     * First int of every saved state; loadState rejects any buffer whose first int differs.
     */
    private static final int STATE_MAGIC = 0x4E505055; // NPPU
    /**
     * Version 2 adds the four temp scroll fields; loadState accepts versions 1 and 2 and, for
     * version 1, copies the live scroll values into the temp ones.
     */
    private static final int STATE_VERSION = 2;
    /**
     * An open-bus bit reads back as zero once this many PPU cycles have passed since it was last
     * driven; a bit refreshed at cycle 100 still reads at cycle 3,500,099 and is gone at
     * 3,500,100.
     */
    private static final long OPEN_BUS_DECAY_PPU_CYCLES = 3_500_000L;
    /**
     * Read once when the class loads, from the JVM system property nes.trace.ppuWrites; when true,
     * $2002 reads and $2001 writes are printed to standard output.
     */
    private static final boolean TRACE_REGISTER_WRITES = Boolean.getBoolean("nes.trace.ppuWrites");

    /**
     * One ARGB int per pixel, row-major, 256 wide and 240 tall, indexed as y * 256 + x.
     */
    private final int[] frameBuffer = new int[256 * 240];
    /**
     * Parallel to frameBuffer: true where the background pixel had nonzero color bits, so sprites
     * with the behind-background attribute leave it alone.
     */
    private final boolean[] backgroundOpaque = new boolean[256 * 240];
    /**
     * Only reached through mirrorAddress, so in practice only the nametable range 0x2000-0x2FFF
     * and the palette range 0x3F00-0x3F1F are used; pattern addresses below 0x2000 never land
     * here.
     */
    private final byte[] vram = new byte[0x4000];
    /**
     * 64 sprites of four bytes each: Y, tile, attributes, X.
     */
    private final byte[] oam = new byte[256];

    /**
     * PPU cycle at which open-bus bit n was last driven, stored at index n, or -1 if it never was.
     */
    private final long[] openBusRefreshCycles = new long[8];

    /**
     * May be null; every use checks for that and falls back to zero pattern data, internal VRAM or
     * horizontal mirroring.
     */
    private Cartridge cartridge;

    /**
     * Bit 7 enables NMI, bit 5 selects 8x16 sprites, bits 4 and 3 pick the background and sprite
     * pattern tables, bit 2 selects the +32 address step, and bits 0-1 give the base nametable.
     */
    private int ctrl;
    /**
     * Bits 3 and 4 enable background and sprites; bits 1 and 2 allow them in the leftmost 8
     * pixels.
     */
    private int mask;
    /**
     * Bits 5, 6 and 7 hold sprite overflow (0x20), sprite-zero hit (0x40) and VBlank (0x80);
     * register reads expose only these three bits.
     */
    private int status;
    private int oamAddr;
    /**
     * 14-bit address used by $2007 accesses, advanced by 1 or 32 after each one.
     */
    private int vramAddress;

    /**
     * Holds the byte that the next non-palette $2007 read returns, so those reads lag one access
     * behind.
     */
    private int readBuffer;
    /**
     * Shared first/second-write toggle for $2005 and $2006; a $2002 read clears it.
     */
    private boolean addressLatch;

    /**
     * Scroll is kept as pixel values rather than a packed address: the live fields drive
     * rendering, while the temp copies hold what the CPU last wrote until the dot-257 and
     * pre-render dot-304 reloads copy them over with rendering on.
     */
    private int fineX;
    private int scrollX;
    private int scrollY;
    private int scrollBaseNametable;
    private int tempFineX;
    private int tempScrollX;
    private int tempScrollY;
    private int tempScrollBaseNametable;

    /**
     * 0-239 visible, 240 idle, 241-260 VBlank, 261 pre-render.
     */
    private int scanline;
    /**
     * Incremented before any event is tested, so the first dot handled on each line is 1.
     */
    private int dot;
    private long frameCounter;
    private boolean oddFrame;
    /**
     * NMI that has matured and waits for pollNmiDelay, holding its CPU delay, or -1 if none.
     */
    private int pendingNmiDelay;
    /**
     * An NMI still counting down: scheduledNmiDots is the number of dots left and
     * scheduledNmiDelay the CPU delay it will carry; both are -1 when idle.
     */
    private int scheduledNmiDelay;
    private int scheduledNmiDots;
    /**
     * Deferred $2000 write and the dots left before it applies; -1 when none is pending.
     */
    private int pendingCtrlValue;
    private int pendingCtrlDots;
    /**
     * Deferred $2001 value, applied when pendingMaskDots reaches zero; -1 when none is pending.
     */
    private int pendingMaskValue;

    private int pendingMaskDots;
    /**
     * Decided at dot 337 of the pre-render line; when true, that line wraps at dot 340 instead of
     * 341.
     */
    private boolean oddFrameShortLine;
    /**
     * Last computed value of VBlank AND NMI-enable, kept so writeCtrl and updateNmiOutputState can
     * tell rising edges from falling ones.
     */
    private boolean nmiOutputHigh;
    private boolean suppressNextVblank;
    /**
     * Dots since VBlank was raised, or -1 while it is clear; readRegister uses it to spot reads in
     * the first dot of VBlank.
     */
    private int vblankStartedAgo;

    /**
     * Last value driven onto each bus bit; currentOpenBusValue hides the bits that have aged out.
     */
    private int openBusValue;
    /**
     * Monotonic dot count that serves as the timestamp for open-bus decay.
     */
    private long totalPpuCycles;

    /**
     * Restores power-up state: opaque black frame, zeroed VRAM, OAM filled with 0xFF, every
     * pending or scheduled counter at -1 meaning idle, and open-bus bits marked as never driven.
     * The inserted cartridge is kept.
     */
    public void reset() {
        for (int i = 0; i < frameBuffer.length; i++) {
            frameBuffer[i] = 0xFF000000;
        }

        for (int i = 0; i < vram.length; i++) {
            vram[i] = 0;
        }

        for (int i = 0; i < backgroundOpaque.length; i++) {
            backgroundOpaque[i] = false;
        }

        for (int i = 0; i < oam.length; i++) {
            // 0xFF puts every sprite at Y 255, which is screen row 256, below the 240 visible
            // lines, so none of them draws.
            oam[i] = (byte) 0xFF;
        }

        ctrl = 0;
        mask = 0;
        status = 0;
        oamAddr = 0;
        vramAddress = 0;
        readBuffer = 0;
        addressLatch = false;
        fineX = 0;
        scrollX = 0;
        scrollY = 0;
        scrollBaseNametable = 0;
        tempFineX = 0;
        tempScrollX = 0;
        tempScrollY = 0;
        tempScrollBaseNametable = 0;

        scanline = 0;
        dot = 0;
        frameCounter = 0;
        oddFrame = false;
        pendingNmiDelay = -1;
        scheduledNmiDelay = -1;
        scheduledNmiDots = -1;
        pendingCtrlValue = -1;
        pendingCtrlDots = -1;
        pendingMaskValue = -1;
        pendingMaskDots = -1;
        oddFrameShortLine = false;
        nmiOutputHigh = false;
        suppressNextVblank = false;
        vblankStartedAgo = -1;

        openBusValue = 0;
        totalPpuCycles = 0;
        for (int i = 0; i < openBusRefreshCycles.length; i++) {
            openBusRefreshCycles[i] = -1;
        }
    }

    /**
     * Only stores the reference; nothing is reset, so call reset separately when needed.
     */
    public void insertCartridge(Cartridge cartridge) {
        this.cartridge = cartridge;
    }

    /**
     * Advances the PPU by the given number of dots. Each dot runs in this order: bump the dot,
     * tick the NMI countdown, set or clear the VBlank flags, do visible-line work, reload scroll,
     * notify the cartridge, apply deferred mask and ctrl writes, then wrap the line and frame.
     */
    public void clock(int cycles) {
        // Path rápido para bloques de 3 ticks sin eventos PPU internos.
        if (cycles == 3 && scanline >= 0 && dot >= 1
                && scheduledNmiDots < 0 && pendingNmiDelay < 0
                && pendingMaskDots < 0 && pendingCtrlDots < 0
                && vblankStartedAgo <= (Integer.MAX_VALUE - 3)) {
            // The dot >= 1 guard keeps the skipped dots away from dot 1, and the vblankStartedAgo
            // guard keeps the += 3 from overflowing.
            boolean rendering = scanline < 240;
            if (rendering) {
                // Visible lines are skipped only up to dot 252, so the three dots land on 255 at
                // most and dot 256 rendering and the dot-257 reload still run per dot; sprite zero
                // must also be unable to hit, since per-dot hit checks would be bypassed.
                if (dot <= 252 && spriteZeroImpossibleOnScanline()) {
                    totalPpuCycles += 3;
                    dot += 3;
                    if (vblankStartedAgo >= 0) vblankStartedAgo += 3;
                    return;
                }
            } else if (scanline <= 260 && dot <= 337) {
                totalPpuCycles += 3;
                dot += 3;
                if (vblankStartedAgo >= 0) vblankStartedAgo += 3;
                return;
            }
        }

        for (int i = 0; i < cycles; i++) {
            totalPpuCycles++;

            dot++;

            // The countdown ticks before VBlank is raised on this dot, so the NMI that setVblank
            // schedules at dot 1 with 2 dots reaches 1 on dot 2 and matures on dot 3.
            advanceScheduledNmi();

            // Set VBlank al inicio de la scanline 241
            if (scanline == 241 && dot == 1) {
                // The suppression is used up once, and that frame gets no VBlank flag and no NMI
                // from it.
                if (suppressNextVblank) {
                    suppressNextVblank = false;
                } else {
                    setVblank(true);
                }
            } else if (scanline == 261 && dot == 1) {
                // The pre-render line clears VBlank, sprite-zero hit and overflow; the short-line
                // flag is reset here and decided again at dot 337.
                clearStatusFlags();
                oddFrameShortLine = false;
            }

            // After setVblank sets it to 0 at dot 1, it is bumped to 1 right away, so it reads 1
            // until dot 2 is processed.
            if (vblankStartedAgo >= 0) vblankStartedAgo++;

            if (scanline < 240) {
                // Overflow is tested once per visible line, at dot 1, and only while rendering is
                // on.
                if (dot == 1 && renderingEnabled() && scanlineHasSpriteOverflow(scanline)) {
                    status |= 0x20;
                }

                // Dots 1-256 map to pixels 0-255 for the sprite-zero test.
                if (dot >= 1 && dot <= 256) {
                    evaluateSpriteZeroHit(dot - 1, scanline);
                }

                // The whole line is drawn at once with the scroll, mask and OAM current at dot
                // 256; sprites are drawn after the background so they can cover it.
                if (dot == 256) {
                    renderBackgroundScanline(scanline);
                    renderSpritesScanline(scanline);
                }
            }

            if ((scanline < 240 || scanline == 261) && dot == 257 && renderingEnabled()) {
                reloadHorizontalScroll();
            }

            // With rendering on, the cartridge is notified once per visible and pre-render line,
            // at dot 260.
            if ((scanline < 240 || scanline == 261) && dot == 260 && renderingEnabled()) {
                notifyCartridgeScanline();
            }

            if (scanline == 261 && dot == 304 && renderingEnabled()) {
                reloadVerticalScroll();
            }

            // Uses the oddFrame of the frame now ending; the wrap below flips it afterwards.
            if (scanline == 261 && dot == 337) {
                oddFrameShortLine = oddFrame && renderingEnabled();
            }

            // Deferred writes tick after this dot's events, so the dot on which a write matures
            // still runs with the old value.
            advancePendingMaskWrite();
            advancePendingCtrlWrite();


            // A normal line handles dots 1 through 341 before wrapping, while the short pre-render
            // line stops after 340.
            int dotLimit = dotLimitForCurrentLine();
            if (dot >= dotLimit) {
                dot = 0;
                scanline++;

                if (scanline >= 262) {
                    scanline = 0;
                    frameCounter++;
                    oddFrame = !oddFrame;
                }
            }
        }
    }

    /**
     * Only the low three address bits are decoded, so the eight registers repeat across whatever
     * range the caller maps here.
     */
    public int readRegister(int address) {
        int reg = address & 0x7;
        switch (reg) {
            case 0: // $2000 PPUCTRL (Write-only -> devolver open bus estricto)
            case 1: // $2001 PPUMASK (Write-only)
            case 3: // $2003 OAMADDR (Write-only)
            case 5: // $2005 PPUSCROLL (Write-only)
            case 6: // $2006 PPUADDR (Write-only)
                return currentOpenBusValue();

            case 2: { // PPUSTATUS
                // The top three bits come from status and the low five from decayed open bus; only
                // the top three bits are refreshed on the bus afterwards.
                int result = (status & 0xE0) | (currentOpenBusValue() & 0x1F);
                if (TRACE_REGISTER_WRITES) {
                    System.out.printf("PPUREAD reg=2002 value=%02X raw=%02X scanline=%d dot=%d frame=%d%n",
                            result, status & 0xFF, scanline, dot, frameCounter);
                }
                refreshOpenBus(0xE0, result);

                // A read just before VBlank is due returns the flag clear and cancels the set on
                // the next dot.
                if (scanline == 241 && dot == 0) {
                    suppressNextVblank = true;
                }
                // A read in the dot VBlank was raised returns the flag set but drops both the
                // queued and the counting-down NMI.
                if (vblankStartedAgo >= 0 && vblankStartedAgo <= 1) {
                    cancelPendingNmi();
                    nmiOutputHigh = false;
                }

                setVblank(false);
                addressLatch = false;
                return result & 0xFF;
            }

            case 4: { // OAMDATA
                // Reading does not advance oamAddr, unlike the $2004 write.
                int raw = oam[oamAddr & 0xFF] & 0xFF;
                int value = raw;
                // Byte 2 of each sprite holds the attributes, whose bits 2-4 read back as zero; a
                // stored 0xFF reads as 0xE3.
                if ((oamAddr & 0x03) == 0x02) {
                    value &= 0xE3;
                }
                refreshOpenBus(0xFF, value);
                return value;
            }

            case 7: // $2007 PPUDATA
                return readPpuData();

            default:
                return currentOpenBusValue();
        }
    }

    /**
     * Every write first drives all eight open-bus bits, including writes to $2002, which otherwise
     * change nothing.
     */
    public void writeRegister(int address, int data) {
        int value = data & 0xFF;
        refreshOpenBus(0xFF, value);
        int reg = address & 0x7;
        switch (reg) {
            case 0:
                // A write that clears NMI-enable while it is set is held back one dot; others
                // apply at once.
                queueCtrlWrite(value);
                break;

            case 1:
                if (TRACE_REGISTER_WRITES) {
                    System.out.printf("PPUWRITE reg=2001 value=%02X scanline=%d dot=%d frame=%d%n",
                            value, scanline, dot, frameCounter);
                }
                queueMaskWrite(value);
                break;
            case 3:
                oamAddr = value;
                break;
            case 4: {
                // Writes auto-increment oamAddr, wrapping from 255 to 0.
                oam[oamAddr & 0xFF] = (byte) value;
                oamAddr = (oamAddr + 1) & 0xFF;
                break;
            }
            case 5:
                // First write: fine X takes the low three bits and scroll X the whole byte, so
                // 0x2D gives fine X 5 and scroll X 45; with rendering on they wait for the dot-257
                // reload.
                if (!addressLatch) {
                    tempFineX = data & 0x07;
                    tempScrollX = data & 0xFF;
                    if (!renderingEnabled()) {
                        fineX = tempFineX;
                        scrollX = tempScrollX;
                    }
                    addressLatch = true;
                } else {
                    // Second write: Y, which with rendering on waits for the pre-render dot-304
                    // reload.
                    tempScrollY = data & 0xFF;
                    if (!renderingEnabled()) {
                        scrollY = tempScrollY;
                    }
                    addressLatch = false;
                }
                break;
            case 6:
                if (!addressLatch) {
                    // The first write sets the high six bits and keeps the low byte, so the
                    // address stays within 14 bits.
                    vramAddress = (vramAddress & 0x00FF) | ((data & 0x3F) << 8);
                    addressLatch = true;
                } else {
                    // The second write replaces the low byte; high 0x23 then low 0xC0 gives
                    // 0x23C0, and the scroll fields are then resynced from it immediately.
                    vramAddress = (vramAddress & 0x7F00) | value;
                    vramAddress &= 0x3FFF;
                    syncScrollFromVramAddress();
                    addressLatch = false;
                }
                break;
            case 7:
                writePpuData(value);
                break;
            default:
                break;
        }
    }

    /**
     * Copies 256 bytes starting at the current oamAddr, wrapping past 255, and leaves oamAddr
     * unchanged; page needs at least 256 entries.
     */
    public void writeOamDma(byte[] page) {
        int base = oamAddr & 0xFF;
        for (int i = 0; i < 256; i++) {
            oam[(base + i) & 0xFF] = page[i];
        }
    }

    /**
     * Returns the matured NMI delay and clears it, or -1 if none has matured; every schedule call
     * in this class passes a delay of 0.
     */
    public int pollNmiDelay() {
        int value = pendingNmiDelay;
        pendingNmiDelay = -1;
        return value;
    }

    /**
     * Returns the live array itself, so its contents keep changing as clock renders lines.
     */
    public int[] getFrameBuffer() {
        return frameBuffer;
    }

    public boolean isCartridgeIrqAsserted() {
        return cartridge != null && cartridge.isIrqAsserted();
    }

    /**
     * Forwards a CPU cycle to the cartridge; the PPU keeps no state of its own for it.
     */
    public void clockCartridgeCpuCycle() {
        if (cartridge != null) cartridge.onCpuCycle();
    }

    public long getFrameCounter() {
        return frameCounter;
    }

    /**
     * Writes each field in the exact order loadState reads them, with arrays prefixed by their
     * length; the cartridge is not part of the state, and any failure becomes an
     * IllegalStateException.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            writeIntArray(out, frameBuffer);
            writeBooleanArray(out, backgroundOpaque);
            writeByteArray(out, vram);
            writeByteArray(out, oam);
            writeLongArray(out, openBusRefreshCycles);
            out.writeInt(ctrl);
            out.writeInt(mask);
            out.writeInt(status);
            out.writeInt(oamAddr);
            out.writeInt(vramAddress);
            out.writeInt(readBuffer);
            out.writeBoolean(addressLatch);
            out.writeInt(fineX);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
            out.writeInt(scrollBaseNametable);
            out.writeInt(tempFineX);
            out.writeInt(tempScrollX);
            out.writeInt(tempScrollY);
            out.writeInt(tempScrollBaseNametable);
            out.writeInt(scanline);
            out.writeInt(dot);
            out.writeLong(frameCounter);
            out.writeBoolean(oddFrame);
            out.writeInt(pendingNmiDelay);
            out.writeInt(scheduledNmiDelay);
            out.writeInt(scheduledNmiDots);
            out.writeInt(pendingCtrlValue);
            out.writeInt(pendingCtrlDots);
            out.writeInt(pendingMaskValue);
            out.writeInt(pendingMaskDots);
            out.writeBoolean(oddFrameShortLine);
            out.writeBoolean(nmiOutputHigh);
            out.writeBoolean(suppressNextVblank);
            out.writeInt(vblankStartedAgo);
            out.writeInt(openBusValue);
            out.writeLong(totalPpuCycles);
            return bytes.toByteArray();
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo guardar estado PPU NES", exception);
        }
    }

    /**
     * Reads the layout saveState writes. A wrong magic, a version outside 1-2, truncated input or
     * any other exception becomes an IllegalArgumentException, and fields read before the failure
     * keep their new values.
     */
    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (in.readInt() != STATE_MAGIC) {
                throw new IllegalArgumentException("Estado PPU NES incompatible");
            }
            int version = in.readInt();
            if (version < 1 || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado PPU NES incompatible");
            }
            readIntArray(in, frameBuffer);
            readBooleanArray(in, backgroundOpaque);
            readByteArray(in, vram);
            readByteArray(in, oam);
            readLongArray(in, openBusRefreshCycles);
            ctrl = in.readInt();
            mask = in.readInt();
            status = in.readInt();
            oamAddr = in.readInt();
            vramAddress = in.readInt();
            readBuffer = in.readInt();
            addressLatch = in.readBoolean();
            fineX = in.readInt();
            scrollX = in.readInt();
            scrollY = in.readInt();
            scrollBaseNametable = in.readInt();
            if (version >= 2) {
                tempFineX = in.readInt();
                tempScrollX = in.readInt();
                tempScrollY = in.readInt();
                tempScrollBaseNametable = in.readInt();
            } else {
                tempFineX = fineX;
                tempScrollX = scrollX;
                tempScrollY = scrollY;
                tempScrollBaseNametable = scrollBaseNametable;
            }
            scanline = in.readInt();
            dot = in.readInt();
            frameCounter = in.readLong();
            oddFrame = in.readBoolean();
            pendingNmiDelay = in.readInt();
            scheduledNmiDelay = in.readInt();
            scheduledNmiDots = in.readInt();
            pendingCtrlValue = in.readInt();
            pendingCtrlDots = in.readInt();
            pendingMaskValue = in.readInt();
            pendingMaskDots = in.readInt();
            oddFrameShortLine = in.readBoolean();
            nmiOutputHigh = in.readBoolean();
            suppressNextVblank = in.readBoolean();
            vblankStartedAgo = in.readInt();
            openBusValue = in.readInt();
            totalPpuCycles = in.readLong();
        } catch (Exception exception) {
            throw new IllegalArgumentException("No se pudo cargar estado PPU NES", exception);
        }
    }

    /**
     * Reads video memory through the same routing as $2007 but without the read buffer, the
     * address increment or open-bus updates.
     */
    public int peekMemory(int address) {
        return readVideoMemory(address & 0x3FFF);
    }

    private boolean spriteZeroImpossibleOnScanline() {
        if ((status & 0x40) != 0 || (mask & 0x18) != 0x18) {
            return true;
        }
        if (cartridge == null || !cartridge.hasSideEffectFreePpuReads()) {
            return false;
        }
        int spriteY = oam[0] & 0xFF;
        int screenY = spriteScreenY(spriteY);
        return scanline < screenY || scanline >= (screenY + spriteHeight());
    }

    public void writeMemory(int address, int data) {
        writeVideoMemory(address & 0x3FFF, data);
    }

    /**
     * Below 0x3F00 the previously buffered byte is returned and the new one buffered. Palette
     * reads return at once, taking the top two bits from open bus, and refill the buffer from
     * 0x1000 lower, so a read of 0x3F05 buffers 0x2F05.
     */
    private int readPpuData() {
        int addr = vramAddress & 0x3FFF;
        int value = readVideoMemory(addr);
        int result;

        if (addr >= 0x3F00) {
            result = (value & 0x3F) | (currentOpenBusValue() & 0xC0);
            refreshOpenBus(0x3F, result);
            int mirroredNametableAddr = addr - 0x1000;
            readBuffer = readVideoMemory(mirroredNametableAddr);
        } else {
            result = readBuffer & 0xFF;
            readBuffer = value;
            refreshOpenBus(0xFF, result);
        }

        incrementVramAddress();
        return result;
    }

    private void writePpuData(int value) {
        int addr = vramAddress & 0x3FFF;
        writeVideoMemory(addr, value);
        incrementVramAddress();
    }

    /**
     * The step is 1, or 32 when ctrl bit 2 is set, and the address wraps within 14 bits, so 0x3FFF
     * + 1 becomes 0.
     */
    private void incrementVramAddress() {
        int step = (ctrl & 0x04) != 0 ? 32 : 1;
        vramAddress = (vramAddress + step) & 0x3FFF;
    }

    private int dotLimitForCurrentLine() {
        if (scanline == 261 && oddFrameShortLine) {
            return 340;
        }
        return 341;
    }

    private boolean renderingEnabled() {
        return (mask & 0x18) != 0;
    }

    private boolean isNmiEnabled() {
        return (ctrl & 0x80) != 0;
    }

    private boolean isVblank() {
        return (status & 0x80) != 0;
    }

    /**
     * Sets or clears the VBlank bit and its age counter; raising it with NMI enabled schedules an
     * NMI 2 dots ahead, and updateNmiOutputState then records the new output level.
     */
    private void setVblank(boolean enabled) {
        int newState = enabled ? (status | 0x80) : (status & ~0x80);
        status = newState;
        vblankStartedAgo = enabled ? 0 : -1;

        if (enabled && isNmiEnabled()) {
            scheduleNmi(0, 2);
        }
        updateNmiOutputState();
    }

    /**
     * Keeps bits 0-4 of status and clears overflow, sprite-zero hit and VBlank.
     */
    private void clearStatusFlags() {
        status &= 0x1F;
        vblankStartedAgo = -1;
        updateNmiOutputState();
    }

    /**
     * Applies a ctrl value. The nametable bits go to the temp scroll, and to the live scroll too
     * when not rendering. Turning NMI-enable on during VBlank schedules an NMI 5 dots out, and
     * turning it off cancels a scheduled NMI only if more than 4 dots remain.
     */
    private void writeCtrl(int value) {
        boolean oldNmiOutput = nmiOutputHigh;
        ctrl = value & 0xFF;
        tempScrollBaseNametable = value & 0x03;
        if (!renderingEnabled()) {
            scrollBaseNametable = tempScrollBaseNametable;
        }

        boolean newNmiOutput = isVblank() && isNmiEnabled();
        if (newNmiOutput && !oldNmiOutput) {
            scheduleNmi(0, 5);
        } else if (!newNmiOutput && oldNmiOutput && scheduledNmiDots > 4) {
            cancelScheduledNmi();
        }
        nmiOutputHigh = newNmiOutput;
    }

    /**
     * Copies fine X, scroll X and only nametable bit 0, the horizontal one; bit 1 is left for the
     * vertical reload.
     */
    private void reloadHorizontalScroll() {
        fineX = tempFineX;
        scrollX = tempScrollX;
        scrollBaseNametable = (scrollBaseNametable & 0x02) | (tempScrollBaseNametable & 0x01);
    }

    /**
     * Copies scroll Y and only nametable bit 1.
     */
    private void reloadVerticalScroll() {
        scrollY = tempScrollY;
        scrollBaseNametable = (scrollBaseNametable & 0x01) | (tempScrollBaseNametable & 0x02);
    }

    /**
     * Reads the address as nametable in bits 10-11, coarse X in bits 0-4, coarse Y in bits 5-9 and
     * fine Y from bit 12 up, and applies it to both temp and live scroll; fine X is kept from
     * $2005. For example, 0x2845 gives nametable 2, scroll X 40 plus fine X, and scroll Y 18.
     */
    private void syncScrollFromVramAddress() {
        int loopy = vramAddress & 0x7FFF;
        tempScrollBaseNametable = (loopy >>> 10) & 0x03;
        scrollBaseNametable = tempScrollBaseNametable;
        int coarseX = (vramAddress & 0x001F) << 3;
        tempScrollX = (coarseX | tempFineX) & 0xFF;
        scrollX = (coarseX | fineX) & 0xFF;
        int coarseY = (loopy >>> 5) & 0x001F;
        int fineY = (loopy >>> 12) & 0x07;
        tempScrollY = ((coarseY << 3) | fineY) & 0xFF;
        scrollY = tempScrollY;
    }

    /**
     * On a falling edge an NMI still counting down is cancelled, but one that has already matured
     * stays for the CPU to collect.
     */
    private void updateNmiOutputState() {
        boolean newNmiOutput = isVblank() && isNmiEnabled();
        if (!newNmiOutput && nmiOutputHigh && scheduledNmiDots >= 0) {
            cancelScheduledNmi();
        }
        nmiOutputHigh = newNmiOutput;
    }

    /**
     * Negative delays are clamped to 0; if an NMI is already waiting, the smaller delay is kept.
     */
    private void queueNmi(int delayCycles) {
        int normalized = Math.max(0, delayCycles);
        if (pendingNmiDelay < 0 || normalized < pendingNmiDelay) {
            pendingNmiDelay = normalized;
        }
    }

    /**
     * A new schedule replaces the current one only if none exists or its CPU delay is smaller, so
     * an equal delay does not restart a running countdown; dots are clamped to at least 1.
     */
    private void scheduleNmi(int delayCycles, int dots) {
        int normalizedDelay = Math.max(0, delayCycles);
        int normalizedDots = Math.max(1, dots);
        if (scheduledNmiDots < 0 || normalizedDelay < scheduledNmiDelay) {
            scheduledNmiDelay = normalizedDelay;
            scheduledNmiDots = normalizedDots;
        }
    }

    /**
     * Once the countdown reaches zero, the NMI moves to pendingNmiDelay and the countdown goes
     * idle.
     */
    private void advanceScheduledNmi() {
        if (scheduledNmiDots >= 0) {
            scheduledNmiDots--;
            if (scheduledNmiDots == 0) {
                queueNmi(scheduledNmiDelay);
                scheduledNmiDelay = -1;
                scheduledNmiDots = -1;
            }
        }
    }

    /**
     * Drops the NMI in both stages.
     */
    private void cancelPendingNmi() {
        pendingNmiDelay = -1;
        cancelScheduledNmi();
    }

    private void cancelScheduledNmi() {
        scheduledNmiDelay = -1;
        scheduledNmiDots = -1;
    }

    /**
     * Only a write that clears bit 7 while ctrl has it set is deferred by one dot. Any other write
     * applies at once and discards an earlier deferred one, and a second disabling write before
     * the dot elapses replaces the first.
     */
    private void queueCtrlWrite(int value) {
        int normalized = value & 0xFF;
        if ((ctrl & 0x80) != 0 && (normalized & 0x80) == 0) {
            pendingCtrlValue = normalized;
            pendingCtrlDots = 1;
            return;
        }
        pendingCtrlValue = -1;
        pendingCtrlDots = -1;
        writeCtrl(normalized);
    }

    private void advancePendingCtrlWrite() {
        if (pendingCtrlDots >= 0) {
            pendingCtrlDots--;
            if (pendingCtrlDots == 0) {
                writeCtrl(pendingCtrlValue);
                pendingCtrlValue = -1;
                pendingCtrlDots = -1;
            }
        }
    }

    /**
     * Every write restarts the delay, so of two writes made within it only the later one applies.
     */
    private void queueMaskWrite(int value) {
        this.pendingMaskValue = value & 0xFF;
        this.pendingMaskDots = 2; // The mask write takes effect after 2 dots
    }

    private void advancePendingMaskWrite() {
        if (pendingMaskDots >= 0) {
            pendingMaskDots--;
            if (pendingMaskDots == 0) {
                mask = pendingMaskValue & 0xFF;
                pendingMaskValue = -1;
                pendingMaskDots = -1;
            }
        }
    }

    /**
     * Once the hit flag is set it stays until the pre-render clear. Both layers must be visible at
     * x, respecting the left-edge clip. The bounding-box check here is a shortcut for
     * side-effect-free cartridges, since spritePixelOpaque repeats it, and the background is
     * sampled from video memory with the current scroll because the line is only drawn at dot 256.
     */
    private void evaluateSpriteZeroHit(int x, int y) {
        if ((status & 0x40) != 0) {
            return;
        }

        if (!showBackgroundAt(x) || !showSpritesAt(x)) {
            return;
        }

        if (cartridge != null && cartridge.hasSideEffectFreePpuReads()) {
            int spriteX = oam[3] & 0xFF;
            int spriteY = oam[0] & 0xFF;
            int screenY = spriteScreenY(spriteY);
            if (x < spriteX || x >= (spriteX + 8) || y < screenY || y >= (screenY + spriteHeight())) {
                return;
            }
        }

        if (backgroundPixelOpaque(x, y) && spritePixelOpaque(0, x, y)) {
            status |= 0x40;
        }
    }

    /**
     * Counts OAM entries whose rows cover y and returns true at the ninth match without scanning
     * the rest.
     */
    private boolean scanlineHasSpriteOverflow(int y) {
        int spriteHeight = spriteHeight();
        int visibleSprites = 0;
        for (int spriteIndex = 0; spriteIndex < 64; spriteIndex++) {
            int spriteY = oam[spriteIndex * 4] & 0xFF;
            int spriteScreenY = spriteScreenY(spriteY);
            if (y >= spriteScreenY && y < spriteScreenY + spriteHeight) {
                visibleSprites++;
                if (visibleSprites > 8) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean backgroundPixelOpaque(int x, int y) {
        return backgroundColorBitsAt(x, y) != 0;
    }

    /**
     * Tests sprite spriteIndex at screen pixel (x, y). Flips are applied before the tile lookup,
     * and 8x16 sprites pick their half by row: tile 0x25 at row 10 uses table 0x1000, tile 0x25,
     * row 2.
     */
    private boolean spritePixelOpaque(int spriteIndex, int x, int y) {
        int base = spriteIndex * 4;
        int spriteY = spriteScreenY(oam[base] & 0xFF);
        int tileIndex = oam[base + 1] & 0xFF;
        int attributes = oam[base + 2] & 0xFF;
        int spriteX = oam[base + 3] & 0xFF;

        int height = spriteHeight();
        if (x < spriteX || x >= (spriteX + 8) || y < spriteY || y >= (spriteY + height)) {
            return false;
        }

        int pixelX = x - spriteX;
        int pixelY = y - spriteY;

        if ((attributes & 0x40) != 0) {
            pixelX = 7 - pixelX;
        }
        if ((attributes & 0x80) != 0) {
            pixelY = height - 1 - pixelY;
        }

        int patternBase = spritePatternBase(tileIndex, pixelY, height);
        int tileLookupIndex = spriteTileIndex(tileIndex, pixelY, height);
        // The flips were already applied above, so both flip flags are false here.
        return patternPixelOpaque(patternBase, tileLookupIndex, pixelX, pixelY & 7, false, false);
    }

    /**
     * Reads the two bitplanes, 8 bytes apart, through readVideoMemory and tests bit 7 - x, since
     * the leftmost pixel is bit 7.
     */
    private boolean patternPixelOpaque(int patternBase, int tileIndex, int pixelX, int pixelY, boolean flipX, boolean flipY) {
        int tileX = flipX ? 7 - pixelX : pixelX;
        int tileY = flipY ? 7 - pixelY : pixelY;

        int tileAddr = patternBase + tileIndex * 16;
        int plane0 = readVideoMemory(tileAddr + tileY);
        int plane1 = readVideoMemory(tileAddr + tileY + 8);

        int bit = 7 - (tileX & 7);
        int lo = (plane0 >>> bit) & 0x01;
        int hi = (plane1 >>> bit) & 0x01;
        return (lo | hi) != 0;
    }

    /**
     * For 8x16 sprites bit 0 of the tile number picks the table; for 8x8 sprites ctrl bit 3 does.
     */
    private int spritePatternBase(int tileIndex, int pixelY, int height) {
        if (height == 16) {
            return (tileIndex & 0x01) != 0 ? 0x1000 : 0x0000;
        }
        return (ctrl & 0x08) != 0 ? 0x1000 : 0x0000;
    }

    private int spriteHeight() {
        return (ctrl & 0x20) != 0 ? 16 : 8;
    }

    /**
     * x = 3 with mask 0x08 is hidden, while with mask 0x0A it is shown.
     */
    private boolean showBackgroundAt(int x) {
        return (mask & 0x08) != 0 && (x >= 8 || (mask & 0x02) != 0);
    }

    private boolean showSpritesAt(int x) {
        return (mask & 0x10) != 0 && (x >= 8 || (mask & 0x04) != 0);
    }

    private int backgroundPatternBase() {
        return (ctrl & 0x10) != 0 ? 0x1000 : 0x0000;
    }

    /**
     * Uses one of three paths. With background off the line is backdrop; a cartridge with
     * side-effect-free reads takes the per-tile path; otherwise each pixel does its own nametable,
     * attribute and pattern reads. Color 0 always shows the backdrop from 0x3F00.
     */
    private void renderBackgroundScanline(int y) {
        int backdrop = backgroundBackdropColor();
        int fbOffset = y * 256;

        if (!showBackground()) {
            for (int x = 0; x < 256; x++) {
                frameBuffer[fbOffset + x] = backdrop;
                backgroundOpaque[fbOffset + x] = false;
            }
            return;
        }

        if (cartridge != null && cartridge.hasSideEffectFreePpuReads()) {
            renderCachedBackgroundScanline(y, fbOffset, backdrop);
            return;
        }

        for (int x = 0; x < 256; x++) {
            if (x < 8 && (mask & 0x02) == 0) {
                frameBuffer[fbOffset + x] = backdrop;
                backgroundOpaque[fbOffset + x] = false;
                continue;
            }

            int colorBits = backgroundColorBitsAt(x, y);
            if (colorBits == 0) {
                frameBuffer[fbOffset + x] = backdrop;
                backgroundOpaque[fbOffset + x] = false;
                continue;
            }

            int paletteSelect = backgroundPaletteSelectAt(x, y);
            // Palette 2 with color 3 reads 0x3F00 + 8 + 3 = 0x3F0B.
            int paletteAddr = 0x3F00 + (paletteSelect << 2) + colorBits;
            frameBuffer[fbOffset + x] = NesPalette.toArgb(readVideoMemory(paletteAddr));
            backgroundOpaque[fbOffset + x] = true;
        }
    }

    /**
     * worldX spans two nametables side by side, with bit 8 choosing one: base nametable 1, scroll
     * X 200 and x 100 give 556, which is the left table, tile 5, pixel 4.
     */
    private int backgroundColorBitsAt(int x, int y) {
        int worldX = (scrollBaseNametable & 0x01) * 256 + scrollX + x;
        int worldY = backgroundWorldY(y);

        int nametableBase = backgroundNametableBase(worldX & 0x1FF, worldY);

        int tileX = (worldX & 0xFF) >>> 3;
        int tileY = (worldY & 0xFF) >>> 3;
        int fineY = worldY & 7;

        int tileAddr = nametableBase + tileY * 32 + tileX;
        int tileIndex = readVideoMemory(tileAddr);
        int extendedAttribute = readExtendedAttribute(nametableBase, tileX, tileY);
        // A non-negative value from the cartridge adds its low six bits above the 8-bit tile
        // number and forces pattern base 0.
        if (extendedAttribute >= 0) {
            tileIndex = (tileIndex & 0xFF) | ((extendedAttribute & 0x3F) << 8);
            return patternPixelValue(0, tileIndex, worldX & 7, fineY);
        }
        return patternPixelValue(backgroundPatternBase(), tileIndex, worldX & 7, fineY);
    }


    /**
     * Walks the line one tile span at a time, reading the plane bytes and three palette colors
     * once per span. With scroll X 3 the first span covers pixels 0-4, then come 8-pixel spans,
     * and the last covers 253-255.
     */
    private void renderCachedBackgroundScanline(int y, int fbOffset, int backdrop) {
        int worldY = backgroundWorldY(y);
        int tileYIndex = (worldY & 0xFF) >>> 3;
        int startX = 0;
        while (startX < 256) {
            int worldX = (scrollBaseNametable & 0x01) * 256 + scrollX + startX;
            int tilePixelX = worldX & 7;
            int endX = Math.min(256, startX + 8 - tilePixelX);
            int nametableBase = backgroundNametableBase(worldX & 0x1FF, worldY);
            int tileX = (worldX & 0xFF) >>> 3;
            int tileIndex = readVideoMemory(nametableBase + tileYIndex * 32 + tileX);
            int fineY = worldY & 7;
            int extendedAttribute = readExtendedAttribute(nametableBase, tileX, tileYIndex);
            int patternBase = backgroundPatternBase();
            if (extendedAttribute >= 0) {
                tileIndex = (tileIndex & 0xFF) | ((extendedAttribute & 0x3F) << 8);
                patternBase = 0;
            }
            int tileAddr = patternBase + tileIndex * 16 + fineY;
            int plane0 = readPatternMemory(tileAddr);
            int plane1 = readPatternMemory(tileAddr + 8);
            int paletteSelect = extendedAttribute >= 0 ? ((extendedAttribute >>> 6) & 0x03) : readBackgroundPaletteSelect(nametableBase, tileX, tileYIndex);
            int paletteBase = 0x3F00 + (paletteSelect << 2);
            int c1 = NesPalette.toArgb(readVideoMemory(paletteBase + 1));
            int c2 = NesPalette.toArgb(readVideoMemory(paletteBase + 2));
            int c3 = NesPalette.toArgb(readVideoMemory(paletteBase + 3));
            int pixelX = tilePixelX;
            for (int x = startX; x < endX; x++, pixelX++) {
                int bit = 7 - pixelX;
                int lo = (plane0 >>> bit) & 0x01;
                int hi = (plane1 >>> bit) & 0x01;
                int colorBits = (hi << 1) | lo;
                // Clipped left-edge pixels become backdrop and are marked transparent for sprite
                // priority.
                if (x < 8 && (mask & 0x02) == 0) colorBits = 0;
                frameBuffer[fbOffset + x] = switch (colorBits) {
                    case 0 -> backdrop;
                    case 1 -> c1;
                    case 2 -> c2;
                    default -> c3;
                };
                backgroundOpaque[fbOffset + x] = colorBits != 0;
            }
            startX = endX;
        }
    }

    /**
     * Extended attributes carry the palette in bits 6-7; otherwise it comes from the attribute
     * table.
     */
    private int backgroundPaletteSelectAt(int x, int y) {
        int worldX = (scrollBaseNametable & 0x01) * 256 + scrollX + x;
        int worldY = backgroundWorldY(y);
        int nametableBase = backgroundNametableBase(worldX & 0x1FF, worldY);
        int tileX = (worldX & 0xFF) >>> 3;
        int tileY = (worldY & 0xFF) >>> 3;
        int extendedAttribute = readExtendedAttribute(nametableBase, tileX, tileY);
        if (extendedAttribute >= 0) {
            return (extendedAttribute >>> 6) & 0x03;
        }
        return readBackgroundPaletteSelect(nametableBase, tileX, tileY);
    }

    private int backgroundWorldY(int y) {
        int yOffset = scrollY;
        int worldY = y + yOffset;
        int nametableY = (scrollBaseNametable >>> 1) & 0x01;

        if (yOffset < 240 && worldY >= 240) {
            worldY -= 240;
            nametableY ^= 0x01;
        }
        return (worldY & 0xFF) | (nametableY << 8);
    }

    /**
     * Attribute bytes start 0x3C0 into the nametable, one per 4x4 tiles, with two bits per 2x2
     * quadrant. Tile (6, 3) reads byte +0x3C1 with shift 2 | 4 = 6, which is the top two bits.
     */
    private int readBackgroundPaletteSelect(int nametableBase, int tileX, int tileY) {
        int attributeAddr = nametableBase + 0x03C0 + ((tileY >>> 2) * 8) + (tileX >>> 2);
        int attributeByte = readVideoMemory(attributeAddr);
        return (attributeByte >>> ((tileX & 0x02) | ((tileY & 0x02) << 1))) & 0x03;
    }

    /**
     * -1 means the tile has no extended attribute.
     */
    private int readExtendedAttribute(int nametableBase, int tileX, int tileY) {
        if (cartridge == null) {
            return -1;
        }
        return cartridge.ppuReadExtendedAttribute(nametableBase, tileX, tileY);
    }

    private int backgroundBackdropColor() {
        return NesPalette.toArgb(readVideoMemory(0x3F00));
    }

    private boolean showBackground() {
        return (mask & 0x08) != 0;
    }

    private boolean showSprites() {
        return (mask & 0x10) != 0;
    }

    /**
     * Draws sprites from 63 down to 0, so lower-numbered sprites are painted last and win
     * overlaps; every sprite covering the line is drawn, with no per-line limit.
     */
    private void renderSpritesScanline(int y) {
        if (!showSprites()) {
            return;
        }

        int fbOffset = y * 256;
        int height = spriteHeight();

        for (int spriteIndex = 63; spriteIndex >= 0; spriteIndex--) {
            int base = spriteIndex * 4;
            int spriteY = oam[base] & 0xFF;
            int screenY = spriteScreenY(spriteY);

            if (y < screenY || y >= screenY + height) {
                continue;
            }

            int tileIndex = oam[base + 1] & 0xFF;
            int attributes = oam[base + 2] & 0xFF;
            int spriteX = oam[base + 3] & 0xFF;

            int paletteSelect = attributes & 0x03;
            boolean flipX = (attributes & 0x40) != 0;
            boolean flipY = (attributes & 0x80) != 0;
            boolean behindBackground = (attributes & 0x20) != 0;

            int tileY = y - screenY;
            if (flipY) {
                tileY = height - 1 - tileY;
            }

            int patternBase = spritePatternBase(tileIndex, tileY, height);
            int tileLookupIndex = spriteTileIndex(tileIndex, tileY, height);

            for (int tileX = 0; tileX < 8; tileX++) {
                int screenX = spriteX + tileX;
                // Sprites near the right edge are cut off; X 250 draws only columns 250-255.
                if (screenX < 0 || screenX >= 256) {
                    continue;
                }

                if (screenX < 8 && (mask & 0x04) == 0) {
                    continue;
                }

                int patternX = flipX ? (7 - tileX) : tileX;

                int colorBits = patternPixelValue(patternBase, tileLookupIndex, patternX, tileY & 7);

                if (colorBits == 0) {
                    continue;
                }

                int fbIndex = fbOffset + screenX;
                if (behindBackground && backgroundOpaque[fbIndex]) {
                    continue;
                }

                // Sprite palettes start at 0x3F10; color 0 is transparent and was skipped above.
                int paletteAddr = 0x3F10 + (paletteSelect << 2) + colorBits;
                frameBuffer[fbIndex] = NesPalette.toArgb(readVideoMemory(paletteAddr));
            }
        }
    }

    /**
     * Returns the 2-bit color (hi << 1) | lo; plane bytes 0x80 and 0x80 give 3 at pixel 0.
     */
    private int patternPixelValue(int patternBase, int tileIndex, int pixelX, int pixelY) {
        int tileAddr = patternBase + tileIndex * 16;
        int plane0 = readPatternMemory(tileAddr + pixelY);
        int plane1 = readPatternMemory(tileAddr + pixelY + 8);

        int bit = 7 - (pixelX & 7);
        int lo = (plane0 >>> bit) & 0x01;
        int hi = (plane1 >>> bit) & 0x01;
        return (hi << 1) | lo;
    }

    /**
     * Pattern fetches for drawing go to the cartridge's pattern read; without a cartridge they
     * resolve to 0.
     */
    private int readPatternMemory(int address) {
        return cartridge != null ? (cartridge.ppuReadPattern(address) & 0xFF) : readVideoMemory(address);
    }

    /**
     * 8x16 sprites use the even tile for rows 0-7 and the next tile for rows 8-15.
     */
    private int spriteTileIndex(int tileIndex, int pixelY, int height) {
        if (height != 16) {
            return tileIndex & 0xFF;
        }

        int base = tileIndex & 0xFE;
        return pixelY >= 8 ? base + 1 : base;
    }

    /**
     * Sprites appear one line below their OAM Y value.
     */
    private int spriteScreenY(int spriteY) {
        return spriteY + 1;
    }

    /**
     * Routes reads three ways. Pattern space goes to the cartridge, or reads 0 without one.
     * Nametable reads are offered to the cartridge first, where a negative result means not
     * handled. Everything else, palette included, comes from internal VRAM.
     */
    private int readVideoMemory(int address) {
        int addr = address & 0x3FFF;
        if (addr < 0x2000) {
            return cartridge != null ? (cartridge.ppuRead(addr) & 0xFF) : 0;
        }
        if (addr < 0x3F00 && cartridge != null) {
            int mapped = cartridge.ppuReadNametable(addr);
            if (mapped >= 0) {
                return mapped & 0xFF;
            }
        }
        return vram[mirrorAddress(addr)] & 0xFF;
    }

    /**
     * Pattern writes are dropped without a cartridge, and nametable writes go to internal VRAM
     * unless the cartridge returns true.
     */
    private void writeVideoMemory(int address, int value) {
        int addr = address & 0x3FFF;
        int byteValue = value & 0xFF;
        if (addr < 0x2000) {
            if (cartridge != null) {
                cartridge.ppuWrite(addr, byteValue);
            }
            return;
        }
        if (addr < 0x3F00 && cartridge != null && cartridge.ppuWriteNametable(addr, byteValue)) {
            return;
        }
        vram[mirrorAddress(addr)] = (byte) byteValue;
    }

    /**
     * Folds 0x3000-0x3EFF onto 0x2000-0x2EFF and maps each logical nametable by mirroring; under
     * horizontal mirroring 0x2C05 is logical 3, mapped to 1, giving 0x2405.
     */
    private int mirrorAddress(int address) {
        int addr = address & 0x3FFF;

        if (addr >= 0x3000 && addr <= 0x3EFF) {
            addr -= 0x1000;
        }

        if (addr >= 0x3F00) {
            return mirrorPaletteAddress(addr);
        }

        if (addr >= 0x2000) {
            int normalized = addr & 0x0FFF;
            int logicalNametable = normalized >>> 10;
            int mapped = mapLogicalNametable(logicalNametable);
            return 0x2000 + mapped * 0x0400 + (normalized & 0x03FF);
        }

        return addr;
    }

    private static void writeByteArray(DataOutputStream out, byte[] values) throws IOException {
        out.writeInt(values.length);
        out.write(values);
    }

    /**
     * Reads all stored bytes so the stream stays aligned and copies only what fits; shorter data
     * leaves the rest of target untouched.
     */
    private static void readByteArray(DataInputStream in, byte[] target) throws IOException {
        int length = in.readInt();
        byte[] data = new byte[length];
        in.readFully(data);
        System.arraycopy(data, 0, target, 0, Math.min(length, target.length));
    }

    private static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    /**
     * Consumes every stored value but keeps only those that fit in target.
     */
    private static void readIntArray(DataInputStream in, int[] target) throws IOException {
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            int value = in.readInt();
            if (i < target.length) {
                target[i] = value;
            }
        }
    }

    private static void writeBooleanArray(DataOutputStream out, boolean[] values) throws IOException {
        out.writeInt(values.length);
        for (boolean value : values) {
            out.writeBoolean(value);
        }
    }

    /**
     * Same length handling as readIntArray.
     */
    private static void readBooleanArray(DataInputStream in, boolean[] target) throws IOException {
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            boolean value = in.readBoolean();
            if (i < target.length) {
                target[i] = value;
            }
        }
    }

    private static void writeLongArray(DataOutputStream out, long[] values) throws IOException {
        out.writeInt(values.length);
        for (long value : values) {
            out.writeLong(value);
        }
    }

    /**
     * Same length handling as readIntArray.
     */
    private static void readLongArray(DataInputStream in, long[] target) throws IOException {
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            long value = in.readLong();
            if (i < target.length) {
                target[i] = value;
            }
        }
    }

    /**
     * Folds to 32 entries and makes 0x3F10/14/18/1C alias 0x3F00/04/08/0C; 0x3F30 becomes 0x3F10,
     * then 0x3F00.
     */
    private int mirrorPaletteAddress(int address) {
        int addr = 0x3F00 | (address & 0x001F);
        if (addr == 0x3F10 || addr == 0x3F14 || addr == 0x3F18 || addr == 0x3F1C) {
            addr -= 0x10;
        }
        return addr & 0x3FFF;
    }

    /**
     * Bit 8 of x picks the left or right table and bit 8 of y the top or bottom one.
     */
    private int backgroundNametableBase(int scrolledX, int scrolledY) {
        int logicalNametable = ((scrolledX >>> 8) & 1) | (((scrolledY >>> 8) & 1) << 1);
        return 0x2000 + logicalNametable * 0x0400;
    }

    /**
     * Any mirroring other than the four listed uses the logical index as is, giving four separate
     * tables.
     */
    private int mapLogicalNametable(int logicalIndex) {
        Mirroring mirroring = currentMirroring();
        return switch (mirroring) {
            case ONE_SCREEN_LOWER -> 0;
            case ONE_SCREEN_UPPER -> 1;
            case HORIZONTAL -> logicalIndex >>> 1;
            case VERTICAL -> logicalIndex & 1;
            default -> logicalIndex & 3;
        };
    }

    private Mirroring currentMirroring() {
        return cartridge != null ? cartridge.getMirroring() : Mirroring.HORIZONTAL;
    }

    /**
     * Keeps only bits driven within the decay window; bits never driven, marked -1, read as 0.
     */
    private int currentOpenBusValue() {
        int value = 0;
        for (int bit = 0; bit < 8; bit++) {
            long refresh = openBusRefreshCycles[bit];
            if (refresh >= 0 && (totalPpuCycles - refresh) < OPEN_BUS_DECAY_PPU_CYCLES) {
                value |= openBusValue & (1 << bit);
            }
        }
        return value & 0xFF;
    }

    /**
     * Only bits in the mask are overwritten and timestamped; a $2002 read passes 0xE0, so the low
     * five bits keep aging. Inside this method the parameter mask hides the PPUMASK field.
     */
    private void refreshOpenBus(int mask, int value) {
        int normalizedMask = mask & 0xFF;
        int normalizedValue = value & 0xFF;
        for (int bit = 0; bit < 8; bit++) {
            int bitMask = 1 << bit;
            if ((normalizedMask & bitMask) == 0) {
                continue;
            }
            if ((normalizedValue & bitMask) != 0) {
                openBusValue |= bitMask;
            } else {
                openBusValue &= ~bitMask;
            }
            openBusRefreshCycles[bit] = totalPpuCycles;
        }
    }

    private void notifyCartridgeScanline() {
        if (cartridge != null) {
            cartridge.onPpuScanline();
        }
    }


}
