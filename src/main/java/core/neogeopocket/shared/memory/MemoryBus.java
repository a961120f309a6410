/*
 * Routes each CPU byte access to the part that owns the translated physical address: BIOS, sound,
 * video, the joypad lever, a shared internal byte array for low I/O and work RAM, the cartridge,
 * or an unmapped fallback. Wider reads and writes are built from byte accesses, except a 16-bit
 * write landing on two consecutive video addresses, which reaches the video unit in one call.
 * reset clears the internal array and then seeds system work areas from the inserted cartridge, so
 * insertCartridge must come first for those fields to be filled. Counters and last-address fields
 * feed the debug summaries, and saveState/loadState serialize the array, counters and DMA state in
 * a fixed order.
 */
package core.neogeopocket.shared.memory;

import core.neogeopocket.shared.HardwareMode;
import core.neogeopocket.shared.NgpBios;
import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.dma.DmaUnit;
import core.neogeopocket.shared.input.Joypad;
import core.neogeopocket.shared.video.VideoUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntConsumer;

public final class MemoryBus {
    private static final int CPU_RAM_BASE = 0x100;
    private static final int CPU_RAM_LIMIT = 0x7000;
    private static final int LOW_IO_LIMIT = 0x100;
    private static final int SOUND_RAM_BASE = 0x7000;
    private static final int SOUND_RAM_LIMIT = 0x8000;
    private static final int VIDEO_BASE = 0x8000;
    private static final int INTERNAL_LIMIT = 0xC000;
    private static final int SYSTEM_LEVER_ADDRESS = 0x6F82;
    private static final int RTC_DATA_ADDRESS = 0x0091;
    /**
     * Copied into seven consecutive bytes starting at RTC_DATA_ADDRESS on every reset.
     */
    private static final byte[] DEFAULT_RTC_BCD = {0, 1, 1, 0, 0, 0, 6};

    /**
     * Its start vector bytes are fed from write8 whenever the CPU writes physical 0x7C–0x7F.
     */
    private final DmaUnit dma = new DmaUnit(this);
    /**
     * Covers physical 0x0000–0xBFFF; reads of low I/O and CPU RAM come from here, but reads of the
     * video range go to the video unit, so the video bytes stored here are only seen by save
     * states; sound-range writes are never stored here.
     */
    private final byte[] internal = new byte[INTERNAL_LIMIT];
    private final VideoUnit video;
    private final SoundUnit sound;
    private final Joypad joypad;
    private Cartridge cartridge;
    private long cartridgeReads;
    private long biosReads;
    private long internalReads;
    private long internalWrites;
    private long unmappedReads;
    private long unmappedWrites;
    private int lastUnmappedRead;
    private int lastUnmappedWrite;
    /**
     * The PC fields are only as current as the last setCurrentCpuPc call made before an access.
     */
    private int currentCpuPc;
    private int lastUnmappedReadPc;
    private int lastUnmappedWritePc;
    private int lastVideoRegisterWrite;
    private int lastVideoRegisterWriteValue;
    private int lastVideoRegisterWritePc;

    public MemoryBus(VideoUnit video, SoundUnit sound, Joypad joypad) {
        this.video = video;
        this.sound = sound;
        this.joypad = joypad;
    }

    public void insertCartridge(Cartridge cartridge) {
        this.cartridge = cartridge;
    }

    /**
     * Video, sound and joypad are not reset here; only the internal array, DMA and this bus's
     * diagnostics are.
     */
    public void reset(HardwareMode mode) {
        for (int i = 0; i < internal.length; i++) {
            internal[i] = 0;
        }
        initializeSystemWork(mode);
        dma.reset();
        cartridgeReads = 0;
        biosReads = 0;
        internalReads = 0;
        internalWrites = 0;
        unmappedReads = 0;
        unmappedWrites = 0;
        lastUnmappedRead = 0;
        lastUnmappedWrite = 0;
        currentCpuPc = 0;
        lastUnmappedReadPc = 0;
        lastUnmappedWritePc = 0;
        lastVideoRegisterWrite = 0;
        lastVideoRegisterWriteValue = 0;
        lastVideoRegisterWritePc = 0;
    }

    /**
     * Order matters: the lever address 0x6F82 and sound port 0x00BC are tested before the RAM and
     * low I/O branch, so they are never served from the internal array even though both fall
     * inside it.
     */
    public int read8(int address) {
        int physical = NgpAddressTranslator.toPhysical(address);
        if (physical >= 0xFF0000) {
            biosReads++;
            int value = NgpBios.read8(physical);
            // A negative result from the BIOS is returned as 0xFF.
            return value >= 0 ? value : 0xFF;
        }
        if (physical >= SOUND_RAM_BASE && physical < VIDEO_BASE) {
            internalReads++;
            return sound.read8(physical);
        }
        if (physical >= VIDEO_BASE && physical < INTERNAL_LIMIT) {
            internalReads++;
            return video.read8(physical);
        }
        if (physical == SYSTEM_LEVER_ADDRESS) {
            internalReads++;
            return joypad.systemLeverMask();
        }
        if (physical == 0x00BC) {
            internalReads++;
            return sound.read8(physical);
        }
        if ((physical >= CPU_RAM_BASE && physical < CPU_RAM_LIMIT)
                || isLowIoAddress(physical)) {
            if (physical < internal.length) {
                internalReads++;
                return internal[physical] & 0xFF;
            }
        }
        if (cartridge != null && cartridge.containsAddress(physical)) {
            cartridgeReads++;
            return cartridge.read8(physical);
        }
        unmappedReads++;
        lastUnmappedRead = physical;
        lastUnmappedReadPc = currentCpuPc;
        // Unmapped addresses 0xA00000–0xFEFFFF read as 0x00; any other unmapped address reads as
        // 0xFF.
        return NgpAddressTranslator.isUnmappedUpperWindow(physical) ? 0x00 : 0xFF;
    }

    /**
     * Low I/O (0x00–0xFF) and the sound range are not executable, while work RAM, video, BIOS and
     * cartridge regions the cartridge allows are.
     */
    public boolean isExecutableAddress(int address) {
        int physical = NgpAddressTranslator.toPhysical(address);
        return (physical >= CPU_RAM_BASE && physical < CPU_RAM_LIMIT)
                || (physical >= VIDEO_BASE && physical < INTERNAL_LIMIT)
                || physical >= 0xFF0000
                || (cartridge != null && cartridge.containsExecutableAddress(physical));
    }

    /**
     * Little-endian, each byte routed on its own, so a read crossing a region boundary takes one
     * byte from each side; bytes 0x34 then 0x12 give 0x1234.
     */
    public int read16(int address) {
        int lo = read8(address);
        int hi = read8(address + 1);
        return lo | (hi << 8);
    }

    /**
     * The +1 and +2 are applied to the CPU address before translation, not to the physical
     * address.
     */
    public int read24(int address) {
        int b0 = read8(address);
        int b1 = read8(address + 1);
        int b2 = read8(address + 2);
        return b0 | (b1 << 8) | (b2 << 16);
    }

    /**
     * The high half is shifted into bit 31, so results with the top bit set come back as negative
     * ints.
     */
    public int read32(int address) {
        return read16(address) | (read16(address + 2) << 16);
    }

    /**
     * There is no BIOS branch, so writes to 0xFF0000 and above either reach the cartridge or are
     * counted as unmapped.
     */
    public void write8(int address, int value) {
        int physical = NgpAddressTranslator.toPhysical(address);
        // Sound-range bytes go only to the sound unit and are not mirrored into the internal
        // array.
        if (physical >= SOUND_RAM_BASE && physical < VIDEO_BASE) {
            internalWrites++;
            sound.write8(physical, value);
            return;
        }
        if (physical >= VIDEO_BASE && physical < INTERNAL_LIMIT) {
            internal[physical] = (byte) value;
            internalWrites++;
            recordVideoRegisterWrite(physical, value);
            video.write8(physical, value);
            // The sound unit also receives every video-range write, leaving it to pick the
            // addresses it cares about.
            sound.write8(physical, value);
            return;
        }
        if ((physical >= CPU_RAM_BASE && physical < CPU_RAM_LIMIT)
                || isLowIoAddress(physical)) {
            internal[physical] = (byte) value;
            // Maps 0x7C–0x7F to DMA start vector indexes 0–3; a write to 0x7E sets index 2.
            if (physical >= 0x7C && physical <= 0x7F) {
                dma.setStartVector(physical - 0x7C, value);
            }
            internalWrites++;
            sound.write8(physical, value);
            return;
        }
        if (cartridge != null && cartridge.containsAddress(physical)) {
            cartridge.write8(physical, value);
            return;
        }
        unmappedWrites++;
        lastUnmappedWrite = physical;
        lastUnmappedWritePc = currentCpuPc;
    }

    public void setCurrentCpuPc(int pc) {
        // Masked to 24 bits to match physical addresses in the diagnostics.
        currentCpuPc = pc & 0xFFFFFF;
    }

    /**
     * The flash helpers translate the address first and do nothing when no cartridge is inserted;
     * capacity then reads as 0.
     */
    public void programCartridgeFlash(int address, int value) {
        if (cartridge != null) {
            cartridge.programFlash(NgpAddressTranslator.toPhysical(address), value);
        }
    }

    public void eraseCartridgeFlashSector(int address) {
        if (cartridge != null) {
            cartridge.eraseFlashSector(NgpAddressTranslator.toPhysical(address));
        }
    }

    public int cartridgeFlashCapacity(int commandCode) {
        return cartridge == null ? 0 : cartridge.flashCapacity(commandCode);
    }

    public void eraseCartridgeFlashRange(int address, int commandCode) {
        if (cartridge != null) {
            cartridge.eraseFlashRange(NgpAddressTranslator.toPhysical(address), commandCode);
        }
    }

    public void write16(int address, int value) {
        int low = NgpAddressTranslator.toPhysical(address);
        int high = NgpAddressTranslator.toPhysical(address + 1);
        // The fast path needs both bytes to translate to adjacent physical addresses inside the
        // video range; a write at 0xBFFF has high 0xC000, fails the limit test and falls back to
        // two write8 calls.
        if (low + 1 == high && low >= VIDEO_BASE && high < INTERNAL_LIMIT) {
            internal[low] = (byte) value;
            internal[high] = (byte) (value >>> 8);
            internalWrites += 2;
            // The high byte is passed unmasked; recordVideoRegisterWrite keeps only its low eight
            // bits.
            recordVideoRegisterWrite(low, value);
            recordVideoRegisterWrite(high, value >>> 8);
            video.write16(low, value);
            sound.write8(low, value);
            sound.write8(high, value >>> 8);
            return;
        }
        write8(address, value);
        write8(address + 1, value >>> 8);
    }

    public void write24(int address, int value) {
        write8(address, value);
        write8(address + 1, value >>> 8);
        write8(address + 2, value >>> 16);
    }

    public void write32(int address, int value) {
        // Splitting into two write16 calls lets each half take the video fast path.
        write16(address, value);
        write16(address + 2, value >>> 16);
    }

    /**
     * Reports five system work bytes seeded by initializeSystemWork, or whatever the program has
     * written there since.
     */
    public String systemWorkSummary() {
        return String.format("boot=%02X shutdown=%02X answer=%02X lang=%02X os=%02X",
                internal[0x6F84] & 0xFF,
                internal[0x6F85] & 0xFF,
                internal[0x6F86] & 0xFF,
                internal[0x6F87] & 0xFF,
                internal[0x6F91] & 0xFF);
    }

    /**
     * Layout: array length, array, six counters as longs, two last-unmapped addresses as ints,
     * then a length-prefixed DMA block; PC and video-record fields are not saved.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(internal.length);
            out.write(internal);
            out.writeLong(cartridgeReads);
            out.writeLong(biosReads);
            out.writeLong(internalReads);
            out.writeLong(internalWrites);
            out.writeLong(unmappedReads);
            out.writeLong(unmappedWrites);
            out.writeInt(lastUnmappedRead);
            out.writeInt(lastUnmappedWrite);
            writeBlock(out, dma.saveState());
            return buffer.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo guardar estado de bus NGP", ex);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            int internalSize = in.readInt();
            byte[] loadedInternal = new byte[internalSize];
            in.readFully(loadedInternal);
            // Zeroing first means a shorter saved array leaves the tail at zero, while a longer
            // one is truncated by the Math.min copy.
            Arrays.fill(internal, (byte) 0);
            System.arraycopy(loadedInternal, 0, internal, 0, Math.min(internal.length, loadedInternal.length));
            cartridgeReads = in.readLong();
            biosReads = in.readLong();
            internalReads = in.readLong();
            internalWrites = in.readLong();
            unmappedReads = in.readLong();
            unmappedWrites = in.readLong();
            // The trailing fields are optional: with fewer than four bytes left the addresses
            // default to 0 and DMA is reset instead of loaded.
            lastUnmappedRead = in.available() >= Integer.BYTES ? in.readInt() : 0;
            lastUnmappedWrite = in.available() >= Integer.BYTES ? in.readInt() : 0;
            if (in.available() >= Integer.BYTES) {
                dma.loadState(readBlock(in));
            } else {
                dma.reset();
            }
        } catch (IOException | NegativeArraySizeException ex) {
            throw new IllegalArgumentException("Estado de bus NGP incompatible", ex);
        }
    }

    public void writeControlRegister(int reg, int index, int value) {
        dma.writeControl(reg, index, value);
    }

    public int readControlRegister(int reg, int index) {
        return dma.readControl(reg, index);
    }

    public boolean runDmaForVector(int vectorNumber, IntConsumer interrupts) {
        return dma.transferForVector(vectorNumber, interrupts);
    }

    public boolean runDmaForVector(int vectorNumber) {
        return dma.transferForVector(vectorNumber);
    }

    /**
     * The cartridge workspace must be filled before 0x6F92/0x6F93 copy its flash type bytes, and
     * 0x6F95 copies 0x6F91, so these assignments keep that order.
     */
    private void initializeSystemWork(HardwareMode mode) {
        initializeInterruptDefaults();
        initializeRtcDefaults();
        initializeCartridgeWorkspace();
        internal[0x6F80] = (byte) 0xFF;
        internal[0x6F81] = 3;
        internal[0x6F84] = 0x40;
        internal[0x6F85] = 0;
        internal[0x6F86] = 0x40;
        internal[0x6F87] = 0x01;
        internal[0x6F91] = (byte) (mode == HardwareMode.COLOR ? 0x10 : 0x00);
        internal[0x6F92] = internal[0x6C58];
        internal[0x6F93] = internal[0x6C59];
        internal[0x6F95] = internal[0x6F91];
    }

    /**
     * Without a cartridge the entry point is 0xFF0000 and the catalog 0xFFFF; the title and
     * 0x6E82–0x6E84 stay zero from the reset clear.
     */
    private void initializeCartridgeWorkspace() {
        if (cartridge == null) {
            writeInternal32(0x6C00, 0xFF0000);
            writeInternal16(0x6C04, 0xFFFF);
            internal[0x6C55] = 0;
            internal[0x6C58] = 0;
            internal[0x6C59] = 0;
            internal[0x6C5A] = 0;
            internal[0x6C5B] = 0;
            return;
        }
        // Stored little-endian through writeInternal32, so the entry point's low byte lands at
        // 0x6C00.
        writeInternal32(0x6C00, cartridge.getEntryPoint());
        writeInternal16(0x6C04, cartridge.getCatalog());
        writeInternal16(0x6E82, cartridge.getCatalog());
        internal[0x6C06] = (byte) cartridge.getSubCatalog();
        internal[0x6E84] = (byte) cartridge.getSubCatalog();
        writeTitle(0x6C08, cartridge.getTitle());
        internal[0x6C55] = 1;
        internal[0x6C58] = (byte) cartridge.lowFlashTypeCode();
        internal[0x6C59] = (byte) cartridge.highFlashTypeCode();
        internal[0x6C5A] = (byte) cartridge.lowFlashSignatureByte3();
        internal[0x6C5B] = (byte) cartridge.highFlashSignatureByte3();
    }

    private void initializeInterruptDefaults() {
        internal[0x2C] = 0x0C;
        internal[0x2D] = 0x0C;
        internal[0x70] = 0x02;
        internal[0x71] = 0x32;
        // Eighteen four-byte entries from 0x6FB8 fill exactly up to 0x6FFF, the last byte of CPU
        // RAM, all with the same value.
        for (int vector = 0; vector < 0x12; vector++) {
            writeInternal32(0x6FB8 + vector * 4, 0x00FF23DF);
        }
    }

    private void initializeRtcDefaults() {
        System.arraycopy(DEFAULT_RTC_BCD, 0, internal, RTC_DATA_ADDRESS, DEFAULT_RTC_BCD.length);
    }

    private void writeInternal32(int address, int value) {
        // An entry that would run past the array is skipped whole rather than written in part.
        if (address < 0 || address + 3 >= internal.length) {
            return;
        }
        internal[address] = (byte) (value & 0xFF);
        internal[address + 1] = (byte) ((value >>> 8) & 0xFF);
        internal[address + 2] = (byte) ((value >>> 16) & 0xFF);
        internal[address + 3] = (byte) ((value >>> 24) & 0xFF);
    }

    private void writeInternal16(int address, int value) {
        if (address < 0 || address + 1 >= internal.length) {
            return;
        }
        internal[address] = (byte) (value & 0xFF);
        internal[address + 1] = (byte) ((value >>> 8) & 0xFF);
    }

    private void writeTitle(int address, String title) {
        // The title field is always 12 bytes: zero-padded when shorter, truncated when longer,
        // with characters outside US-ASCII replaced by the charset's replacement byte.
        if (address < 0 || address + 12 > internal.length) {
            return;
        }
        Arrays.fill(internal, address, address + 12, (byte) 0);
        byte[] text = title.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, internal, address, Math.min(text.length, 12));
    }

    public String debugSummary() {
        return String.format(
                "bus cartReads=%d biosReads=%d internalReads=%d internalWrites=%d unmappedReads=%d lastUnmappedRead=%08X lastUnmappedReadPc=%08X unmappedWrites=%d lastUnmappedWrite=%08X lastUnmappedWritePc=%08X lastVideoRegWrite=%08X:%02X@%08X video=%s audio=%s input=%s %s",
                cartridgeReads,
                biosReads,
                internalReads,
                internalWrites,
                unmappedReads,
                lastUnmappedRead,
                lastUnmappedReadPc,
                unmappedWrites,
                lastUnmappedWrite,
                lastUnmappedWritePc,
                lastVideoRegisterWrite,
                lastVideoRegisterWriteValue,
                lastVideoRegisterWritePc,
                video.debugSummary(),
                sound.debugSummary(),
                joypad.debugSummary(),
                dma.debugSummary());
    }

    private void recordVideoRegisterWrite(int physical, int value) {
        // Only 0x8000–0x87FF is recorded; writes higher in the video range leave the last record
        // unchanged.
        if (physical >= 0x8000 && physical < 0x8800) {
            lastVideoRegisterWrite = physical & 0xFFFFFF;
            lastVideoRegisterWriteValue = value & 0xFF;
            lastVideoRegisterWritePc = currentCpuPc;
        }
    }

    /**
     * Length-prefixed so readBlock can recover the exact DMA state size.
     */
    private static void writeBlock(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] value = new byte[in.readInt()];
        in.readFully(value);
        return value;
    }

    /**
     * Covers 0x00–0xFF; negative addresses are rejected.
     */
    private static boolean isLowIoAddress(int address) {
        return address >= 0 && address < LOW_IO_LIMIT;
    }
}
