/*
 * Emulates the video chip of a Master System, Game Gear or SG-1000 as a state machine that the CPU
 * drives through port-level reads and writes and through `clock`, which advances the beam in CPU
 * cycles. Control writes set a 14-bit address and a 2-bit access code, and data reads and writes
 * then stream through VRAM or CRAM from that address. When Mode 4 applies, `Mode4Renderer` draws
 * each visible line into the shared frame buffer as `clock` reaches it. Otherwise the whole
 * TMS-style frame is redrawn on demand when the buffer is fetched. Interrupt and sprite flags
 * build up during the frame and are cleared by `readStatus`.
 */
package core.mastersystem.vdp;

import core.mastersystem.common.SmsMachine;
import core.mastersystem.common.SmsRegion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Vdp {
    /**
     * Sixteen opaque ARGB colours used by the TMS modes, indexed by a 4-bit colour number; entry 0
     * is drawn as opaque black rather than transparent.
     */
    private static final int[] TMS_PALETTE = {
        0xFF000000, 0xFF000000, 0xFF21C842, 0xFF5EDC78,
        0xFF5455ED, 0xFF7D75FC, 0xFFD4524D, 0xFF42EBF5,
        0xFFFC5554, 0xFFFF7978, 0xFFD4C154, 0xFFE6CE80,
        0xFF21B03B, 0xFFC95BBA, 0xFFCCCCCC, 0xFFFFFFFF
    };

    /**
     * 16 KiB of VRAM; every access masks its address with 0x3FFF so indices wrap inside this
     * array.
     */
    private final byte[] vram = new byte[0x4000];
    /**
     * Palette RAM: Game Gear uses all 64 bytes, other machines only the first 32 (see
     * `cramActiveSize`).
     */
    private final byte[] cram = new byte[64];
    private final int[] registers = new int[16];
    /**
     * ARGB pixels, 256 wide and 192 tall, shared with `Mode4Renderer`, which writes into this same
     * array.
     */
    private final int[] frameBuffer = new int[256 * 192];
    private final Mode4Renderer mode4Renderer = new Mode4Renderer(vram, cram, registers, frameBuffer);
    private SmsMachine machine = SmsMachine.MASTER_SYSTEM;
    private SmsRegion region = SmsRegion.NTSC;

    /**
     * Current 14-bit VRAM/CRAM pointer, incremented after every data access and set by the second
     * control byte.
     */
    private int address;
    /**
     * Top two bits of the second control byte: 0 sets up a VRAM read with prefetch, 2 writes a
     * register, 3 sends data writes to CRAM, and any other value to VRAM.
     */
    private int code;
    /**
     * Holds the first control byte until the second arrives; it becomes the low address byte or
     * the register value.
     */
    private int controlLatch;
    /**
     * True between the first and second control byte; any data access or status read resets it so
     * the next control byte is taken as a first byte.
     */
    private boolean awaitingSecondControlByte;

    private boolean vblankFlag;
    private boolean lineInterruptFlag;
    private boolean spriteOverflowFlag;
    private boolean spriteCollisionFlag;

    /**
     * CPU cycles carried over into the current scanline, always below one line's worth after
     * `clock` returns.
     */
    private int cyclesInFrame;
    private int vCounter;
    /**
     * Counts down once per line from 0 to 192 and raises the line interrupt when it is found at
     * zero.
     */
    private int lineCounter;
    /**
     * -1 means no latched value, so `readHCounter` reports the live beam position instead.
     */
    private int hCounterLatch;
    private boolean fullTmsSprites;
    /**
     * Value returned by the next data read; refilled from VRAM after each read and set to the
     * written byte by each data write.
     */
    private int readBuffer;
    private boolean frameReady;
    /**
     * Vertical scroll used for the whole frame, taken from register 9 at frame start or when
     * register 9 is written.
     */
    private int activeVerticalScroll;
    private int gameGearCramLatch;
    private long vramWrites;
    private long vramReads;
    private long cramWrites;
    private long nonZeroCramWrites;
    private int lastVramWriteAddress;
    private int lastVramReadAddress;
    private int lastCramWriteAddress;
    private int lastCramWriteValue;

    /**
     * Lets large TMS sprites be drawn with all 16 columns on the SG-1000 and Master System;
     * otherwise only their left 8 columns are drawn.
     */
    public void setFullTmsSprites(boolean fullTmsSprites) {
        this.fullTmsSprites = fullTmsSprites;
    }

    /**
     * The line counter starts at 0xFF, so after reset it takes 256 decrements before a line
     * interrupt can fire.
     */
    public void reset() {
        Arrays.fill(vram, (byte) 0);
        Arrays.fill(cram, (byte) 0);
        Arrays.fill(registers, 0);
        Arrays.fill(frameBuffer, 0xFF000000);
        mode4Renderer.reset();
        address = 0;
        code = 0;
        controlLatch = 0;
        awaitingSecondControlByte = false;
        vblankFlag = false;
        lineInterruptFlag = false;
        spriteOverflowFlag = false;
        spriteCollisionFlag = false;
        frameReady = false;
        cyclesInFrame = 0;
        vCounter = 0;
        lineCounter = 0xFF;
        hCounterLatch = -1;
        readBuffer = 0;
        activeVerticalScroll = 0;
        gameGearCramLatch = 0;
        vramWrites = 0;
        vramReads = 0;
        cramWrites = 0;
        nonZeroCramWrites = 0;
        lastVramWriteAddress = 0;
        lastVramReadAddress = 0;
        lastCramWriteAddress = 0;
        lastCramWriteValue = 0;
    }

    /**
     * If registers 2 and 5 are both still zero, sets them to 0xFF so the name table and sprite
     * table point at the top of VRAM; a nonzero value in either leaves both untouched.
     */
    public void restoreBootTableAddresses() {
        if (registers[2] == 0 && registers[5] == 0) {
            registers[2] = 0xFF;
            registers[5] = 0xFF;
            mode4Renderer.invalidateSpriteStatus();
        }
    }

    public void clock(int cpuCycles) {
        cyclesInFrame += Math.max(0, cpuCycles);
        // The divisor is kept at least 1 so the loop cannot spin forever when a region reports
        // fewer cycles than lines.
        int cyclesPerLine = Math.max(1, region.cpuCyclesPerFrame() / region.totalScanlines());
        while (cyclesInFrame >= cyclesPerLine) {
            cyclesInFrame -= cyclesPerLine;
            if (vCounter < 192) {
                // Outside Mode 4 the Master System and Game Gear only clear the line here; the
                // SG-1000 frame is drawn later as a whole by `renderTmsFrame`.
                if (isMode4()) {
                    mode4Renderer.renderScanline(vCounter, machine, isDisplayEnabled(), activeVerticalScroll);
                } else if (machine == SmsMachine.MASTER_SYSTEM || machine == SmsMachine.GAME_GEAR) {
                    mode4Renderer.clearScanline(vCounter, machine);
                }
            }
            vCounter++;
            // Sprite overflow and collision are evaluated once at the end of the visible area,
            // before the frame is marked ready.
            if (vCounter == 192) {
                updateMode4SpriteStatusFlags();
                frameReady = true;
            }
            if (vCounter == 193) {
                vblankFlag = true;
            }
            // Start of a new frame: scroll and line counter reload from registers 9 and 10, and
            // any latched H counter is dropped.
            if (vCounter >= region.totalScanlines()) {
                vCounter = 0;
                activeVerticalScroll = registers[9] & 0xFF;
                lineCounter = registers[10] & 0xFF;
                hCounterLatch = -1;
            }
            clockScanline(vCounter);
        }
    }

    public void setRegion(SmsRegion region) {
        this.region = region == null ? SmsRegion.NTSC : region;
        if (vCounter >= this.region.totalScanlines()) {
            vCounter = 0;
            cyclesInFrame = 0;
        }
    }

    public SmsRegion getRegion() {
        return region;
    }

    public void setMachine(SmsMachine machine) {
        this.machine = machine == null ? SmsMachine.MASTER_SYSTEM : machine;
    }

    public SmsMachine getMachine() {
        return machine;
    }

    public int screenWidth() {
        return machine.visibleWidth();
    }

    public int screenHeight() {
        return machine.visibleHeight();
    }

    public int cpuCyclesPerFrame() {
        return region.cpuCyclesPerFrame();
    }

    /**
     * Returns true at most once per completed frame, because the flag is cleared as it is read.
     */
    public boolean consumeFrameReady() {
        boolean ready = frameReady;
        frameReady = false;
        return ready;
    }

    /**
     * VBlank raises an interrupt only while register 1 bit 5 is set, and the line interrupt only
     * while register 0 bit 4 is set; the flags themselves stay set until a status read.
     */
    public boolean isInterruptPending() {
        return (vblankFlag && (registers[1] & 0x20) != 0)
            || (lineInterruptFlag && (registers[0] & 0x10) != 0);
    }

    /**
     * Buffered read: returns the byte prefetched earlier, then refills the buffer from the current
     * address and advances it. A program that sets a read address therefore gets that address's
     * byte on the first read, because `writeControl` with code 0 already prefetched it.
     */
    public int readData() {
        awaitingSecondControlByte = false;
        int value = readBuffer & 0xFF;
        int vramAddress = address & 0x3FFF;
        readBuffer = vram[vramAddress] & 0xFF;
        vramReads++;
        lastVramReadAddress = vramAddress;
        address = (address + 1) & 0x3FFF;
        return value;
    }

    /**
     * Every data write replaces the read buffer, so a read that follows a write returns the
     * written byte first.
     */
    public void writeData(int value) {
        awaitingSecondControlByte = false;
        value &= 0xFF;
        readBuffer = value;
        if (code == 3) {
            writeCram(value);
        } else {
            int vramAddress = address & 0x3FFF;
            // Sprite status is invalidated only when the stored byte really changes, so rewriting
            // identical data keeps the cached result.
            if (vram[vramAddress] != (byte) value) {
                vram[vramAddress] = (byte) value;
                mode4Renderer.invalidateSpriteStatus();
            }
            vramWrites++;
            lastVramWriteAddress = vramAddress;
        }
        address = (address + 1) & 0x3FFF;
    }

    /**
     * Bits 7, 6 and 5 report VBlank, sprite overflow and collision, and the low five bits are
     * always 1, so VBlank alone reads as 0x9F. Reading clears every flag, including the pending
     * line interrupt, and resets the control byte pairing.
     */
    public int readStatus() {
        if (isDisplayEnabled()) {
            updateMode4SpriteStatusFlags();
        }
        int status = (vblankFlag ? 0x80 : 0)
            | (spriteOverflowFlag ? 0x40 : 0)
            | (spriteCollisionFlag ? 0x20 : 0);
        vblankFlag = false;
        lineInterruptFlag = false;
        spriteOverflowFlag = false;
        spriteCollisionFlag = false;
        awaitingSecondControlByte = false;
        return status | 0x1F;
    }

    /**
     * Control writes come in pairs. For example 0x34 then 0x81 gives code 2 and stores 0x34 in
     * register 1, while 0x00 then 0x40 gives code 1 with address 0x0000 for VRAM writes.
     */
    public void writeControl(int value) {
        value &= 0xFF;
        if (!awaitingSecondControlByte) {
            controlLatch = value;
            // On the Master System and Game Gear the first byte takes effect at once as the low
            // address byte, with the high bits kept.
            if (machine == SmsMachine.MASTER_SYSTEM || machine == SmsMachine.GAME_GEAR) {
                address = (address & 0x3F00) | value;
            }
            awaitingSecondControlByte = true;
            return;
        }
        awaitingSecondControlByte = false;
        code = (value >>> 6) & 0x03;
        address = ((value & 0x3F) << 8) | controlLatch;
        if (code == 2) {
            // Only the low four bits select a register, so register numbers 16 to 63 wrap onto 0
            // to 15.
            int register = value & 0x0F;
            if ((register == 1 || register == 5 || register == 6)
                    && registers[register] != controlLatch) {
                mode4Renderer.invalidateSpriteStatus();
            }
            registers[register] = controlLatch & 0xFF;
            // Turning off the line interrupt enable in register 0 also drops a pending line
            // interrupt.
            if (register == 0 && (registers[0] & 0x10) == 0) {
                lineInterruptFlag = false;
            }
            if (register == 9) {
                activeVerticalScroll = registers[9] & 0xFF;
            }
        } else if (code == 0) {
            int vramAddress = address & 0x3FFF;
            readBuffer = vram[vramAddress] & 0xFF;
            vramReads++;
            lastVramReadAddress = vramAddress;
            address = (address + 1) & 0x3FFF;
        }
    }

    public int readVCounter() {
        int value = vCounter;
        if (region == SmsRegion.PAL) {
            if (value <= 0xF2) {
                return value;
            }
            value -= 0x39;
        } else {
            if (value <= 0xDA) {
                return value;
            }
            value -= 6;
        }
        return value & 0xFF;
    }

    /**
     * Detects the light gun only on a visible line within 4 lines of the aimed row and within 24
     * units of the aimed H position, with position measured as 342 units per line. On a hit it
     * latches half the aimed H value plus the offset, so 200 with offset 20 latches 120.
     */
    public boolean senseLightPhaser(int activeHCounter, int activeVCounter, int latchOffset) {
        if (activeHCounter < 0 || Math.abs(vCounter - activeVCounter) > 4 || vCounter >= 192) {
            return false;
        }
        int cyclesPerLine = Math.max(1, region.cpuCyclesPerFrame() / region.totalScanlines());
        int currentHCounter = (cyclesInFrame * 342) / cyclesPerLine;
        if (Math.abs(currentHCounter - activeHCounter) > 24) {
            return false;
        }
        hCounterLatch = ((activeHCounter / 2) + latchOffset) & 0xFF;
        return true;
    }

    public void acknowledgeInterruptLine() {
    }

    /**
     * A latched value set by the light gun or `latchHCounter` takes priority until the next frame
     * start clears it.
     */
    public int readHCounter() {
        return hCounterLatch >= 0 ? hCounterLatch & 0xFF : currentHCounter();
    }

    public void latchHCounter() {
        hCounterLatch = currentHCounter();
    }

    /**
     * Scales progress through the current line to 0..255, so a line half done reads as 128.
     */
    private int currentHCounter() {
        int cyclesPerLine = Math.max(1, region.cpuCyclesPerFrame() / region.totalScanlines());
        return ((cyclesInFrame * 256) / cyclesPerLine) & 0xFF;
    }

    /**
     * In Mode 4 the buffer is already drawn line by line, and otherwise the TMS frame is redrawn
     * first; the renderer then supplies the area visible on this machine.
     */
    public int[] getFrameBuffer() {
        renderFrameIfNeeded();
        return mode4Renderer.visibleFrameBuffer(machine);
    }

    public void copyFrameBufferTo(int[] destination) {
        renderFrameIfNeeded();
        int[] source = mode4Renderer.visibleFrameBuffer(machine);
        // Copies only as many pixels as both arrays hold, so a shorter destination receives a
        // prefix of the frame.
        System.arraycopy(source, 0, destination, 0, Math.min(destination.length, source.length));
    }

    /**
     * The field order here defines the state format, which `loadState` reads back in the same
     * order; new fields are appended after `gameGearCramLatch` so older states stay readable.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(address);
            data.writeInt(code);
            data.writeInt(controlLatch);
            data.writeBoolean(awaitingSecondControlByte);
            data.writeBoolean(vblankFlag);
            data.writeBoolean(lineInterruptFlag);
            data.writeBoolean(spriteOverflowFlag);
            data.writeBoolean(spriteCollisionFlag);
            data.writeInt(cyclesInFrame);
            data.writeInt(vCounter);
            data.writeInt(lineCounter);
            writeArray(data, registers);
            data.writeInt(vram.length);
            data.write(vram);
            data.writeInt(cram.length);
            data.write(cram);
            data.writeInt(hCounterLatch);
            data.writeInt(readBuffer);
            writeArray(data, frameBuffer);
            data.writeInt(activeVerticalScroll);
            data.writeInt(gameGearCramLatch);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads fields in `saveState` order. Fields after CRAM are read only if bytes remain, and
     * defaults are used otherwise. Access counters and last-address debug values always restart at
     * zero.
     */
    public void loadState(byte[] state) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(state));
            address = data.readInt();
            code = data.readInt();
            controlLatch = data.readInt();
            awaitingSecondControlByte = data.readBoolean();
            vblankFlag = data.readBoolean();
            lineInterruptFlag = data.readBoolean();
            spriteOverflowFlag = data.readBoolean();
            spriteCollisionFlag = data.readBoolean();
            cyclesInFrame = data.readInt();
            vCounter = data.readInt();
            lineCounter = data.readInt();
            hCounterLatch = -1;
            readBuffer = 0;
            vramWrites = 0;
            vramReads = 0;
            cramWrites = 0;
            nonZeroCramWrites = 0;
            lastVramWriteAddress = 0;
            lastVramReadAddress = 0;
            lastCramWriteAddress = 0;
            lastCramWriteValue = 0;
            // Cached sprite status is dropped because registers and VRAM are about to be replaced.
            mode4Renderer.invalidateSpriteStatus();
            readArray(data, registers);
            int savedVram = data.readInt();
            // Arrays are read into temporary buffers first so a truncated state fails before live
            // VRAM and CRAM are touched.
            byte[] vramData = new byte[savedVram];
            data.readFully(vramData);
            int savedCram = data.readInt();
            byte[] cramData = new byte[savedCram];
            data.readFully(cramData);
            if (data.available() > 0) {
                hCounterLatch = data.readInt() & 0xFF;
            }
            if (data.available() > 0) {
                readBuffer = data.readInt() & 0xFF;
            }
            if (data.available() > 0) {
                readArray(data, frameBuffer);
            } else {
                Arrays.fill(frameBuffer, 0xFF000000);
            }
            if (data.available() > 0) {
                activeVerticalScroll = data.readInt() & 0xFF;
            } else {
                activeVerticalScroll = registers[9] & 0xFF;
            }
            if (data.available() > 0) {
                gameGearCramLatch = data.readInt() & 0xFF;
            } else {
                gameGearCramLatch = 0;
            }
            // Memory is cleared before the copy so a saved array shorter than the live one leaves
            // zeros rather than old data, and a longer one is cut to fit.
            Arrays.fill(vram, (byte) 0);
            Arrays.fill(cram, (byte) 0);
            System.arraycopy(vramData, 0, vram, 0, Math.min(vram.length, savedVram));
            System.arraycopy(cramData, 0, cram, 0, Math.min(cram.length, savedCram));
        } catch (IOException e) {
            throw new IllegalArgumentException("Estado VDP SMS incompatible", e);
        }
    }

    /**
     * Produces one diagnostic line with registers, flags, counters and non-zero byte counts. The
     * background count covers 0x700 bytes from the name table base, so register 2 at 0xFF gives
     * base 0x3800. The sprite count covers 0x100 bytes from the attribute table base.
     */
    public String debugSummary() {
        return String.format(
            "machine=%s screen=%dx%d region=%s vdpAddr=%04X code=%d statusVBlank=%s lineIrq=%s sprOv=%s sprCol=%s "
                + "r0=%02X r1=%02X r2=%02X r5=%02X r8=%02X r9=%02X activeR9=%02X r10=%02X line=%d lineCounter=%02X "
                + "readBuffer=%02X vramNz=%d cramNz=%d bgNz=%d sprNz=%d vramWrites=%d vramReads=%d "
                + "cramWrites=%d nonZeroCramWrites=%d lastVramWrite=%04X lastVramRead=%04X "
                + "lastCramWrite=%02X/%02X",
            machine,
            screenWidth(),
            screenHeight(),
            region,
            address & 0x3FFF,
            code,
            vblankFlag,
            lineInterruptFlag,
            spriteOverflowFlag,
            spriteCollisionFlag,
            registers[0],
            registers[1],
            registers[2],
            registers[5],
            registers[8],
            registers[9],
            activeVerticalScroll,
            registers[10],
            vCounter,
            lineCounter,
            readBuffer & 0xFF,
            countNonZero(vram, 0, vram.length),
            countNonZero(cram, 0, cramActiveSize()),
            countNonZero(vram, (registers[2] & 0x0E) << 10 & 0x3FFF, 0x700),
            countNonZero(vram, (registers[5] & 0x7E) << 7 & 0x3FFF, 0x100),
            vramWrites,
            vramReads,
            cramWrites,
            nonZeroCramWrites,
            lastVramWriteAddress & 0x3FFF,
            lastVramReadAddress & 0x3FFF,
            lastCramWriteAddress & 0x3F,
            lastCramWriteValue & 0xFF
        );
    }

    /**
     * Indices wrap using `data.length - 1` as a mask, which behaves as a modulo only for
     * power-of-two lengths such as the 0x4000 VRAM and 64-byte CRAM passed here.
     */
    private static int countNonZero(byte[] data, int offset, int length) {
        int count = 0;
        for (int index = 0; index < length; index++) {
            if (data[(offset + index) & (data.length - 1)] != 0) {
                count++;
            }
        }
        return count;
    }

    private void renderFrameIfNeeded() {
        if (isMode4()) {
            return;
        }
        renderTmsFrame();
    }

    private void clockScanline(int line) {
        if (line > 192) {
            return;
        }
        if (lineCounter == 0) {
            if ((registers[0] & 0x10) != 0 && hasLineInterruptContext()) {
                lineInterruptFlag = true;
            }
            lineCounter = registers[10] & 0xFF;
        } else {
            lineCounter = (lineCounter - 1) & 0xFF;
        }
    }

    /**
     * A line interrupt is raised only if the display is on, register 10 is nonzero, or a nonzero
     * byte has ever been written to CRAM since reset or load.
     */
    private boolean hasLineInterruptContext() {
        return isDisplayEnabled()
            || (registers[10] & 0xFF) != 0
            || nonZeroCramWrites != 0;
    }

    public boolean isDisplayEnabled() {
        return (registers[1] & 0x40) != 0;
    }

    public long vramWriteCount() {
        return vramWrites;
    }

    public long cramWriteCount() {
        return cramWrites;
    }

    public long nonZeroCramWriteCount() {
        return nonZeroCramWrites;
    }

    /**
     * Mode 4 is chosen by register 0 bit 2 or by any nonzero byte in the active CRAM range, so
     * palette data alone switches rendering to the Mode 4 path.
     */
    private boolean isMode4() {
        return (registers[0] & 0x04) != 0 || countNonZero(cram, 0, cramActiveSize()) > 0;
    }

    /**
     * Flags are ORed in, so an overflow or collision stays reported until `readStatus` clears it.
     */
    private void updateMode4SpriteStatusFlags() {
        Mode4Renderer.SpriteStatus status = mode4Renderer.evaluateSpriteStatus();
        spriteOverflowFlag |= status.overflow;
        spriteCollisionFlag |= status.collision;
    }

    private int cramAddressMask() {
        return machine.usesGameGearPalette() ? 0x3F : 0x1F;
    }

    /**
     * Game Gear CRAM is addressed with 6 bits and the others with 5, so a write to address 0x25
     * lands at 0x05 on a Master System.
     */
    private void writeCram(int value) {
        int cramAddress = address & cramAddressMask();
        if (machine.usesGameGearPalette()) {
            cram[cramAddress] = (byte) value;
            gameGearCramLatch = value & 0xFF;
            recordCramWrite(cramAddress, value);
        } else {
            cram[cramAddress] = (byte) value;
            recordCramWrite(cramAddress, value);
        }
    }

    private void recordCramWrite(int cramAddress, int value) {
        cramWrites++;
        if ((value & 0xFF) != 0) {
            nonZeroCramWrites++;
        }
        lastCramWriteAddress = cramAddress;
        lastCramWriteValue = value & 0xFF;
    }

    private int cramActiveSize() {
        return machine.usesGameGearPalette() ? 64 : 32;
    }

    /**
     * Always paints the backdrop colour from the low nibble of register 7; with the display off
     * that is the whole frame. Text mode takes priority over multicolour, which takes priority
     * over Graphics II, and sprites are drawn on top of whichever background mode runs.
     */
    private void renderTmsFrame() {
        int backdropColor = tmsPaletteColor(registers[7] & 0x0F);
        Arrays.fill(frameBuffer, backdropColor);
        if (!isDisplayEnabled()) {
            return;
        }

        boolean textMode = (registers[1] & 0x10) != 0;
        boolean multicolorMode = (registers[1] & 0x08) != 0;
        boolean graphicsIIMode = (registers[0] & 0x02) != 0;

        if (textMode) {
            renderTmsText();
        } else if (multicolorMode) {
            renderTmsMulticolor();
        } else if (graphicsIIMode) {
            renderTmsGraphics2();
        } else {
            renderTmsGraphics1();
        }
        renderTmsSprites();
    }

    /**
     * Each tile row uses 8 pattern bytes, and one colour byte serves 8 consecutive tile numbers,
     * so tile 0x41 takes its colours from offset 8 of the colour table.
     */
    private void renderTmsGraphics1() {
        int nameTable = (registers[2] & 0x0F) << 10;
        int colorTable = registers[3] << 6;
        int patternTable = (registers[4] & 0x07) << 11;
        for (int y = 0; y < 192; y++) {
            int row = y >>> 3;
            int patternRow = y & 7;
            for (int column = 0; column < 32; column++) {
                int tile = vram[(nameTable + row * 32 + column) & 0x3FFF] & 0xFF;
                int pattern = vram[(patternTable + tile * 8 + patternRow) & 0x3FFF] & 0xFF;
                int colors = vram[(colorTable + (tile >>> 3)) & 0x3FFF] & 0xFF;
                drawTmsPatternByte(y, column * 8, pattern, colors);
            }
        }
    }

    private void renderTmsGraphics2() {
        int nameTable = (registers[2] & 0x0F) << 10;
        int colorTable = (registers[3] & 0x80) << 6;
        int patternTable = (registers[4] & 0x04) << 11;
        for (int y = 0; y < 192; y++) {
            int row = y >>> 3;
            int patternRow = y & 7;
            int third = y >>> 6;
            for (int column = 0; column < 32; column++) {
                int tile = vram[(nameTable + row * 32 + column) & 0x3FFF] & 0xFF;
                int patternIndex = third * 2048 + tile * 8 + patternRow;
                int pattern = vram[(patternTable + patternIndex) & 0x3FFF] & 0xFF;
                int colors = vram[(colorTable + patternIndex) & 0x3FFF] & 0xFF;
                drawTmsPatternByte(y, column * 8, pattern, colors);
            }
        }
    }

    /**
     * Draws 40 columns of 6-pixel characters from x = 8, which ends at x = 248, so the last 8
     * pixels keep the background colour. Only the top six bits of each pattern byte are shown, and
     * both colours come from register 7.
     */
    private void renderTmsText() {
        int nameTable = (registers[2] & 0x0F) << 10;
        int patternTable = (registers[4] & 0x07) << 11;
        int colors = registers[7] & 0xFF;
        int foregroundColor = (colors >>> 4) & 0x0F;
        int backgroundColor = colors & 0x0F;
        Arrays.fill(frameBuffer, tmsPaletteColor(backgroundColor));

        for (int y = 0; y < 192; y++) {
            int row = y >>> 3;
            int patternRow = y & 7;
            for (int column = 0; column < 40; column++) {
                int tile = vram[(nameTable + row * 40 + column) & 0x3FFF] & 0xFF;
                int pattern = vram[(patternTable + tile * 8 + patternRow) & 0x3FFF] & 0xFF;
                int startX = 8 + column * 6;
                for (int bit = 0; bit < 6; bit++) {
                    int x = startX + bit;
                    if (x >= 0 && x < 256 && (pattern & (0x80 >>> bit)) != 0) {
                        frameBuffer[y * 256 + x] = tmsPaletteColor(foregroundColor);
                    }
                }
            }
        }
    }

    private void renderTmsMulticolor() {
        int nameTable = (registers[2] & 0x0F) << 10;
        int patternTable = (registers[4] & 0x07) << 11;
        for (int y = 0; y < 192; y++) {
            int row = y >>> 3;
            int patternRow = ((row & 3) << 1) | ((y & 7) >>> 2);
            for (int column = 0; column < 32; column++) {
                int tile = vram[(nameTable + row * 32 + column) & 0x3FFF] & 0xFF;
                int color = vram[(patternTable + tile * 8 + patternRow) & 0x3FFF] & 0xFF;
                int upperColor = (color >>> 4) & 0x0F;
                int lowerColor = color & 0x0F;
                int destination = y * 256 + column * 8;
                for (int i = 0; i < 4; i++) {
                    frameBuffer[destination + i] = tmsPaletteColor(upperColor);
                    frameBuffer[destination + 4 + i] = tmsPaletteColor(lowerColor);
                }
            }
        }
    }

    /**
     * The most significant bit is the leftmost pixel: set bits take the high nibble of `colors`,
     * clear bits the low nibble. Palette index 0 is drawn as opaque black, not skipped.
     */
    private void drawTmsPatternByte(int y, int x, int pattern, int colors) {
        int foregroundColor = (colors >>> 4) & 0x0F;
        int backgroundColor = colors & 0x0F;
        int row = y * 256 + x;
        for (int bit = 0; bit < 8; bit++) {
            int color = (pattern & (0x80 >>> bit)) != 0 ? foregroundColor : backgroundColor;
            frameBuffer[row + bit] = tmsPaletteColor(color);
        }
    }

    /**
     * Walks up to 32 attribute entries of 4 bytes (Y, X, pattern, colour) and stops at Y = 208.
     * Entries are drawn in order, so a higher-numbered sprite overwrites pixels of a lower one.
     */
    private void renderTmsSprites() {
        int spriteAttributes = (registers[5] & 0x7F) << 7;
        int spritePatterns = (registers[6] & 0x07) << 11;
        boolean largeSprites = (registers[1] & 0x02) != 0;
        boolean magnifiedSprites = (registers[1] & 0x01) != 0;
        int maxRows = largeSprites ? 16 : 8;
        // Full large sprites align the pattern number to a multiple of 4 and fetch the right-hand
        // 8 columns from 16 bytes further on, forming a 16-bit row.
        boolean fullLargeSprites = largeSprites && fullTmsSprites
            && (machine == SmsMachine.SG_1000 || machine == SmsMachine.MASTER_SYSTEM);
        int visibleColumns = fullLargeSprites ? 16 : 8;
        int scale = magnifiedSprites ? 2 : 1;

        for (int sprite = 0; sprite < 32; sprite++) {
            int base = (spriteAttributes + sprite * 4) & 0x3FFF;
            int y = vram[base] & 0xFF;
            if (y == 208) {
                break;
            }
            int x = vram[(base + 1) & 0x3FFF] & 0xFF;
            int rawPattern = vram[(base + 2) & 0x3FFF] & 0xFF;
            int pattern = rawPattern;
            int color = vram[(base + 3) & 0x3FFF] & 0x0F;
            if (color == 0) {
                continue;
            }
            // Sprites start one line below their Y value, wrapping at 256, so Y = 255 starts at
            // the top line.
            int startY = (y + 1) & 0xFF;
            for (int row = 0; row < maxRows; row++) {
                int spritePattern = fullLargeSprites ? rawPattern & 0xFC : pattern;
                int patternRow = vram[(spritePatterns + spritePattern * 8 + row) & 0x3FFF] & 0xFF;
                int patternWord = patternRow << 8;
                if (fullLargeSprites) {
                    patternWord |= vram[(spritePatterns + spritePattern * 8 + 16 + row) & 0x3FFF] & 0xFF;
                }
                for (int column = 0; column < visibleColumns; column++) {
                    if ((patternWord & (0x8000 >>> column)) == 0) {
                        continue;
                    }
                    // Magnification repeats each set pixel in a `scale` by `scale` block; pixels
                    // falling outside 256x192 are skipped individually.
                    for (int repeatY = 0; repeatY < scale; repeatY++) {
                        int py = startY + row * scale + repeatY;
                        if (py < 0 || py >= 192) {
                            continue;
                        }
                        for (int repeatX = 0; repeatX < scale; repeatX++) {
                            int px = x + column * scale + repeatX;
                            if (px >= 0 && px < 256) {
                                frameBuffer[py * 256 + px] = tmsPaletteColor(color);
                            }
                        }
                    }
                }
            }
        }
    }

    private int tmsPaletteColor(int index) {
        return TMS_PALETTE[index & 0x0F];
    }

    private static void writeArray(DataOutputStream data, int[] values) throws IOException {
        data.writeInt(values.length);
        for (int value : values) {
            data.writeInt(value);
        }
    }

    /**
     * Reads every saved value so the stream stays aligned, but stores only as many as the array
     * holds; a shorter saved array leaves later entries unchanged.
     */
    private static void readArray(DataInputStream data, int[] values) throws IOException {
        int length = data.readInt();
        for (int index = 0; index < length; index++) {
            int value = data.readInt();
            if (index < values.length) {
                values[index] = value;
            }
        }
    }
}
