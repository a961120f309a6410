/*
 * Models the cartridge flash as one byte array of at least 4 MiB, filled with 0xFF and then
 * overlaid with the ROM, plus an untouched copy of that starting image. Each of the two chips,
 * split at offset 0x200000, has its own command state machine driven by writeCommand. Reads and
 * writes are mirrored within the capacity of a present chip, and in ID mode reads can return ID
 * bytes. Saves compare the working array with the starting image and store only the changed span
 * behind a magic/version/offset/length header. loadState first restores the starting image and
 * then applies the span.
 */
package core.neogeopocket.shared.cartridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Modelo de flash del cartucho con dos chips (bajo y alto).
 *
 * Acepta comandos de desbloqueo 5555/AA -> 2AAA/55 seguidos de programa,
 * borrado o lectura de ID.
 */
final class CartridgeFlashMemory {
    /**
     * A minimum size that keeps both 2 MiB chip windows inside the arrays even for small ROMs.
     */
    private static final int FLASH_ADDRESS_SPACE_BYTES = 0x400000;
    /**
     * Sector size for sector and range erases. Sectors are aligned to multiples of 0x1000 in flash
     * offsets.
     */
    private static final int FLASH_SECTOR_BYTES = 0x1000;
    private static final int SAVE_MAGIC = 1313296454;
    private static final int SAVE_VERSION = 1;
    /**
     * Start offsets, within one chip, of the 4-byte areas that return ID bytes while ID mode is
     * on.
     */
    private static final int[] ID_SIGNATURE_OFFSETS = {
            0x000000,
            0x07C000,
            0x0FC000,
            0x1FC000
    };

    /**
     * Compared with the low 16 bits of the offset, so the unlock addresses match in every 64 KiB
     * block of either chip.
     */
    private static final int UNLOCK_ADDRESS_1 = 0x5555;
    private static final int UNLOCK_ADDRESS_2 = 0x2AAA;

    private enum CommandState {IDLE, UNLOCK_1, UNLOCK_2, PROGRAM, ERASE_UNLOCK_1, ERASE_UNLOCK_2, ERASE_COMMAND}

    /**
     * original keeps the padded starting image and is never written after construction; data holds
     * the live contents.
     */
    private final byte[] original;
    private final byte[] data;
    private final FlashChipIdentity[] chipIdentities;
    private final ChipCommandRuntime[] chipCommands;

    CartridgeFlashMemory(byte[] rom, FlashChipIdentity lowIdentity, FlashChipIdentity highIdentity) {
        // Example: a 512 KiB ROM still gets 0x400000-byte arrays, and every byte past the ROM
        // reads as 0xFF.
        int romLength = Math.max(rom.length, FLASH_ADDRESS_SPACE_BYTES);
        this.original = new byte[romLength];
        this.data = new byte[romLength];
        this.chipIdentities = new FlashChipIdentity[]{
                lowIdentity == null ? FlashChipIdentity.absent() : lowIdentity,
                highIdentity == null ? FlashChipIdentity.absent() : highIdentity
        };
        // Each chip keeps separate command and ID-mode state, so a sequence under way on one chip
        // does not affect the other.
        this.chipCommands = new ChipCommandRuntime[]{new ChipCommandRuntime(chipIdentities[0]), new ChipCommandRuntime(chipIdentities[1])};
        Arrays.fill(original, (byte) 0xFF);
        Arrays.fill(data, (byte) 0xFF);
        System.arraycopy(rom, 0, original, 0, rom.length);
        System.arraycopy(rom, 0, data, 0, rom.length);
    }

    /**
     * Only command state and ID mode are cleared; flash contents stay as they are.
     */
    void reset() {
        for (ChipCommandRuntime chip : chipCommands) {
            chip.reset();
        }
    }

    int read(int offset) {
        int normalized = normalizeOffset(offset);
        if (normalized < 0) {
            return 0xFF;
        }
        // The chip is picked from the raw offset. Normalizing keeps the chip base, so it stays
        // within the same chip.
        ChipCommandRuntime chip = chipCommandForOffset(offset);
        int idOffset = idSignatureByteIndex(normalized);
        // Example: in ID mode, normalized offset 0x07C001 gives index 1, so the read returns the
        // device ID in place of the stored byte.
        if (chip.idReadMode && idOffset >= 0) {
            return chip.identity.idByte(idOffset);
        }
        return data[normalized] & 0xFF;
    }

    void writeCommand(int offset, int value) {
        int normalized = normalizeOffset(offset);
        if (normalized < 0) {
            return;
        }

        ChipCommandRuntime chip = chipCommandForOffset(offset);
        // Example: offset 0x215555 gives 0x5555, so this counts as the first unlock write for the
        // high chip.
        int address = normalized & 0xFFFF;
        int byteValue = value & 0xFF;
        // 0xF0 resets the chip from any state except a pending program, including partway through
        // an unlock sequence or in ID-read mode.
        if (byteValue == 0xF0 && chip.commandState != CommandState.PROGRAM) {
            chip.reset();
            return;
        }

        // Full sequence: AA at 5555, 55 at 2AAA, then a command byte at 5555 (A0 program, 80
        // erase, 90 ID). An erase needs a second AA/55 pair before its final byte, and any
        // unexpected write returns the chip to IDLE.
        switch (chip.commandState) {
            case IDLE -> {
                if (address == UNLOCK_ADDRESS_1 && byteValue == 0xAA) {
                    chip.commandState = CommandState.UNLOCK_1;
                }
            }
            case UNLOCK_1 -> chip.commandState = (address == UNLOCK_ADDRESS_2 && byteValue == 0x55)
                    ? CommandState.UNLOCK_2
                    : CommandState.IDLE;
            case UNLOCK_2 -> {
                if (address != UNLOCK_ADDRESS_1) {
                    chip.commandState = CommandState.IDLE;
                } else if (byteValue == 0xA0) {
                    chip.idReadMode = false;
                    chip.commandState = CommandState.PROGRAM;
                } else if (byteValue == 0x80) {
                    chip.idReadMode = false;
                    chip.commandState = CommandState.ERASE_UNLOCK_1;
                } else if (byteValue == 0x90) {
                    // ID mode stays on through later writes until 0xF0 arrives or an A0/80 command
                    // clears it.
                    chip.idReadMode = true;
                    chip.commandState = CommandState.IDLE;
                } else {
                    chip.commandState = CommandState.IDLE;
                }
            }
            case PROGRAM -> {
                // The program byte may go to any offset in the chip, not only an unlock address.
                programByte(normalized, byteValue);
                chip.commandState = CommandState.IDLE;
            }
            case ERASE_UNLOCK_1 -> chip.commandState = (address == UNLOCK_ADDRESS_1 && byteValue == 0xAA)
                    ? CommandState.ERASE_UNLOCK_2
                    : CommandState.IDLE;
            case ERASE_UNLOCK_2 -> chip.commandState = (address == UNLOCK_ADDRESS_2 && byteValue == 0x55)
                    ? CommandState.ERASE_COMMAND
                    : CommandState.IDLE;
            case ERASE_COMMAND -> {
                if (byteValue == 0x30) {
                    // 0x30 erases the sector holding the written offset, whatever its low address
                    // bits.
                    eraseSector(normalized);
                } else if (address == UNLOCK_ADDRESS_1 && byteValue == 0x10) {
                    // eraseAll fills the whole array, including the other chip's range.
                    eraseAll();
                }
                chip.commandState = CommandState.IDLE;
            }
            default -> chip.commandState = CommandState.IDLE;
        }
    }

    /**
     * Programming can only clear bits, because the result is the old byte ANDed with the new one.
     * Example: old 0xF0 with value 0x3C gives 0x30. Bits can be set back to 1 only by an erase.
     */
    void programByte(int offset, int value) {
        int normalized = normalizeOffset(offset);
        if (normalized >= 0) {
            data[normalized] = (byte) (value & data[normalized] & 0xFF);
        }
    }

    void eraseSector(int offset) {
        int normalized = normalizeOffset(offset);
        if (normalized < 0) {
            return;
        }
        // Example: offset 0x12345 gives sector start 0x12000 and end 0x13000.
        int sectorStart = normalized - Math.floorMod(normalized, FLASH_SECTOR_BYTES);
        int sectorEnd = Math.min(data.length, sectorStart + FLASH_SECTOR_BYTES);
        Arrays.fill(data, sectorStart, sectorEnd, (byte) 0xFF);
    }

    /**
     * Erases every 4 KiB sector touched by the range, stepping one sector at a time from the start
     * of the sector holding offset.
     */
    void eraseRange(int offset, int byteCount) {
        // Works on raw offsets; eraseSector then normalizes each step's offset on its own.
        if (offset < 0 || byteCount <= 0 || offset >= data.length) {
            return;
        }
        int end = Math.min(data.length, offset + byteCount);
        // Example: offset 0x1800 with 0x1000 bytes gives end 0x2800, and the cursor visits 0x1000
        // and 0x2000, so two sectors are erased.
        for (int cursor = offset - Math.floorMod(offset, FLASH_SECTOR_BYTES); cursor < end; cursor += FLASH_SECTOR_BYTES) {
            eraseSector(cursor);
        }
    }

    /**
     * The span runs from the first to the last differing byte, so unchanged bytes between them are
     * saved as well.
     */
    byte[] saveRam() {
        int firstChanged = firstChangedOffset();
        if (firstChanged < 0) {
            return new byte[0];
        }
        int lastChanged = lastChangedOffset();
        return serializeRange(firstChanged, lastChanged - firstChanged + 1);
    }

    /**
     * Two formats are accepted: the header form marked by SAVE_MAGIC, or a raw dump exactly as
     * long as data. Any other input without the magic is ignored without an error.
     */
    void loadRam(byte[] opaqueState) {
        if (opaqueState == null || opaqueState.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(opaqueState));
            int magic = in.readInt();
            if (magic == SAVE_MAGIC) {
                int version = in.readInt();
                if (version != SAVE_VERSION) {
                    throw new IOException("version de flash NGP incompatible");
                }
                int offset = in.readInt();
                int length = in.readInt();
                // in.available() is the number of unread bytes in the array, so a short payload is
                // rejected before anything is copied into data.
                if (offset < 0 || length < 0 || offset + length > data.length || in.available() < length) {
                    throw new IOException("rango de flash NGP invalido");
                }
                in.readFully(data, offset, length);
                return;
            }
            if (opaqueState.length == data.length) {
                System.arraycopy(opaqueState, 0, data, 0, data.length);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Save flash NGP incompatible", e);
        }
    }

    byte[] saveState() {
        return saveRam();
    }

    void loadState(byte[] opaqueState) {
        // A state holds only the span that differed from the ROM image, so the rest starts from it.
        System.arraycopy(original, 0, data, 0, data.length);
        loadRam(opaqueState);
    }

    /**
     * The header is four ints (magic, version, offset, length) followed by the raw bytes of the
     * range.
     */
    private byte[] serializeRange(int offset, int length) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_MAGIC);
            out.writeInt(SAVE_VERSION);
            out.writeInt(offset);
            out.writeInt(length);
            out.write(data, offset, length);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar flash NGP", e);
        }
    }

    /**
     * Each scan is linear over the whole array (at least 4 MiB) and compares against the starting
     * image.
     */
    private int firstChangedOffset() {
        for (int i = 0; i < data.length; i++) {
            if (data[i] != original[i]) {
                return i;
            }
        }
        return -1;
    }

    private int lastChangedOffset() {
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != original[i]) {
                return i;
            }
        }
        return -1;
    }

    private void eraseAll() {
        Arrays.fill(data, (byte) 0xFF);
    }

    private ChipCommandRuntime chipCommandForOffset(int offset) {
        // Offsets from 0x200000 upward belong to the high chip.
        return chipCommands[offset >= FlashChipIdentity.CHIP_BYTES ? 1 : 0];
    }

    /**
     * Mirrors an offset into the chip's capacity. Example: with a 512 KiB low chip, offset 0x80010
     * becomes 0x10. Offsets in an absent chip are returned unchanged.
     */
    private int normalizeOffset(int offset) {
        if (offset < 0 || offset >= data.length) {
            return -1;
        }
        int chip = offset >= FlashChipIdentity.CHIP_BYTES ? 1 : 0;
        FlashChipIdentity identity = chipIdentities[chip];
        if (!identity.present()) {
            return offset;
        }
        int chipBase = chip * FlashChipIdentity.CHIP_BYTES;
        return chipBase + Math.floorMod(offset - chipBase, identity.capacityBytes());
    }

    /**
     * floorMod by CHIP_BYTES makes the same signature offsets apply to both chips. Example:
     * 0x2FC002 gives 0xFC002 and index 2.
     */
    private static int idSignatureByteIndex(int normalizedOffset) {
        int romOffset = Math.floorMod(normalizedOffset, FlashChipIdentity.CHIP_BYTES);
        for (int signatureOffset : ID_SIGNATURE_OFFSETS) {
            int delta = romOffset - signatureOffset;
            if (delta >= 0 && delta < 4) {
                return delta;
            }
        }
        return -1;
    }

    /**
     * Per-chip command progress and ID-mode flag, both cleared by reset.
     */
    private static final class ChipCommandRuntime {
        private final FlashChipIdentity identity;
        private CommandState commandState = CommandState.IDLE;
        private boolean idReadMode;

        private ChipCommandRuntime(FlashChipIdentity identity) {
            this.identity = identity == null ? FlashChipIdentity.absent() : identity;
        }

        private void reset() {
            commandState = CommandState.IDLE;
            idReadMode = false;
        }
    }

}
