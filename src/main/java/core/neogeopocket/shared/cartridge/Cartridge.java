/*
 * Holds its own copy of a Neo Geo Pocket ROM, parses its header, computes its CRC-32 and picks the
 * low and high flash chip identities from the ROM length. It maps 24-bit bus addresses onto one
 * flash offset space and hands every mapped access to CartridgeFlashMemory. Reads outside both
 * windows return 0xFF, and writes there are dropped. Save states are a small prefix (ROM length,
 * CRC, title) followed by the flash blob. loadState checks that prefix against this ROM before any
 * flash bytes change.
 */
package core.neogeopocket.shared.cartridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * ROM Neo Geo Pocket basica con reconocimiento de cabecera y persistencia opaca
 * de la flash del cartucho.
 */
public final class Cartridge {
    /**
     * The low window covers bus 0x200000–0x3FFFFF and the high window 0x800000–0x9FFFFF. In flash
     * offsets the high window follows straight after the low one, at 0x200000–0x3FFFFF.
     */
    private static final int LOW_ROM_BASE = 0x200000;
    private static final int LOW_ROM_SIZE = 0x200000;
    private static final int HIGH_ROM_BASE = 0x800000;
    private static final int HIGH_ROM_SIZE = 0x200000;

    private final byte[] rom;
    private final CartridgeHeader header;
    private final long romCrc32;
    private final FlashChipIdentity lowFlashIdentity;
    private final FlashChipIdentity highFlashIdentity;
    private final CartridgeFlashMemory flash;

    /**
     * Arrays.copyOf gives this object an array the caller cannot change later, so the CRC and
     * romCopy always describe the bytes that were parsed.
     */
    Cartridge(byte[] rom) {
        this.rom = Arrays.copyOf(rom, rom.length);
        this.header = CartridgeHeader.parse(this.rom);
        this.romCrc32 = crc32(this.rom);
        this.lowFlashIdentity = FlashChipIdentity.lowForRomLength(this.rom.length);
        this.highFlashIdentity = FlashChipIdentity.highForRomLength(this.rom.length);
        // The flash model copies the ROM into its own padded arrays, so programming and erasing
        // never touch rom, and rom stays the unmodified image.
        this.flash = new CartridgeFlashMemory(this.rom, lowFlashIdentity, highFlashIdentity);
    }

    public void reset() {
        flash.reset();
    }

    public int read8(int address) {
        int offset = flashOffset(address);
        if (offset < 0) {
            return 0xFF;
        }
        return flash.read(offset);
    }

    /**
     * Plain bus writes feed the chip command state machine, so they change flash contents only
     * after an unlock and program or erase sequence. programFlash, eraseFlashSector and
     * eraseFlashRange skip that sequence and act directly.
     */
    public void write8(int address, int value) {
        int offset = flashOffset(address);
        if (offset < 0) {
            return;
        }
        flash.writeCommand(offset, value);
    }

    public void programFlash(int address, int value) {
        int offset = flashOffset(address);
        if (offset < 0) {
            return;
        }
        flash.programByte(offset, value);
    }

    public void eraseFlashSector(int address) {
        int offset = flashOffset(address);
        if (offset < 0) {
            return;
        }
        flash.eraseSector(offset);
    }

    /**
     * Only the exact address 0x800000 selects the high chip; any other value reports the low chip.
     * An absent high chip still reports 0x200000 bytes.
     */
    public int flashCapacity(int address) {
        FlashChipIdentity chip = address == HIGH_ROM_BASE ? highFlashIdentity : lowFlashIdentity;
        return chip.capacityBytes();
    }

    public void eraseFlashRange(int address, int byteCount) {
        int offset = flashOffset(address);
        if (offset < 0) {
            return;
        }
        flash.eraseRange(offset, byteCount);
    }

    public boolean containsAddress(int address) {
        return flashOffset(address) >= 0;
    }

    /**
     * Narrower than containsAddress because the offset must also fall inside the ROM data. With a
     * 1 MiB ROM, 0x2FFFFF qualifies, but 0x300000 (offset 0x100000) is mapped without being
     * ROM-backed.
     */
    public boolean containsExecutableAddress(int address) {
        return romBackedOffset(address) >= 0;
    }

    public byte[] romCopy() {
        return Arrays.copyOf(rom, rom.length);
    }

    public long getRomCrc32() {
        return romCrc32;
    }

    public int getRomLength() {
        return rom.length;
    }

    public int getEntryPoint() {
        return header.entryPoint();
    }

    public String getTitle() {
        return header.title();
    }

    public int getCatalog() {
        return header.catalog();
    }

    public int getSubCatalog() {
        return header.subCatalog();
    }

    public int getHeaderMode() {
        return header.mode();
    }

    public int lowFlashTypeCode() {
        return lowFlashIdentity.typeCode();
    }

    public int highFlashTypeCode() {
        return highFlashIdentity.typeCode();
    }

    public int lowFlashSignatureByte3() {
        return lowFlashIdentity.signatureByte3();
    }

    public int highFlashSignatureByte3() {
        return highFlashIdentity.signatureByte3();
    }

    public boolean hasValidLicenseHeader() {
        return header.validLicenseHeader();
    }

    /**
     * Returns only the span of flash that differs from the ROM image, or an empty array when
     * nothing has changed.
     */
    public byte[] saveRam() {
        return flash.saveRam();
    }

    public void loadRam(byte[] opaqueState) {
        flash.loadRam(opaqueState);
    }

    /**
     * Layout: int ROM length, long CRC, modified-UTF title, int flash blob length, then the blob
     * itself.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(rom.length);
            out.writeLong(romCrc32);
            out.writeUTF(header.title());

            byte[] flashState = flash.saveState();
            out.writeInt(flashState.length);
            out.write(flashState);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado de cartucho NGP", e);
        }
    }

    /**
     * Rejects a state from a different ROM by length and CRC before any flash bytes are applied,
     * so a mismatch leaves the flash unchanged. A flash length of 0 means the flash matched the ROM
     * image, so it is returned to that image.
     */
    public void loadState(byte[] opaqueState) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(opaqueState));
            int romLength = in.readInt();
            long crc = in.readLong();
            // The title is read only to move the stream past it; it is not compared.
            in.readUTF();

            int saveLength = in.readInt();
            // A negative length is rejected before the array is allocated.
            if (saveLength < 0) {
                throw new IOException("tamano de save invalido");
            }
            // Thrown inside the try but not an IOException, so it leaves with its own message
            // instead of being wrapped.
            if (romLength != rom.length || crc != romCrc32) {
                throw new IllegalArgumentException("Estado NGP de otra ROM");
            }

            byte[] saved = new byte[saveLength];
            // A truncated blob makes readFully throw EOFException, which the catch below reports
            // as an incompatible state.
            in.readFully(saved);
            flash.loadState(saved);
        } catch (IOException e) {
            throw new IllegalArgumentException("Estado de cartucho NGP incompatible", e);
        }
    }

    public String debugSummary() {
        return String.format("cart title='%s' bytes=%d crc=%08X entry=%08X license=%s",
                getTitle(), rom.length, romCrc32, getEntryPoint(), hasValidLicenseHeader() ? "SNK" : "unknown");
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private int romBackedOffset(int address) {
        int offset = flashOffset(address);
        if (offset < 0 || offset >= rom.length) {
            return -1;
        }
        return offset;
    }

    private int flashOffset(int address) {
        // Masks to 24 bits, so 0xFF200010 maps the same way as 0x200010.
        int normalized = address & 0xFFFFFF;
        if (normalized >= LOW_ROM_BASE && normalized < LOW_ROM_BASE + LOW_ROM_SIZE) {
            return normalized - LOW_ROM_BASE;
        }
        if (normalized >= HIGH_ROM_BASE && normalized < HIGH_ROM_BASE + HIGH_ROM_SIZE) {
            // Example: 0x800010 − (0x800000 − 0x200000) = 0x200010, which is just past the last
            // low-window offset.
            return normalized - (HIGH_ROM_BASE - LOW_ROM_SIZE);
        }
        return -1;
    }
}
