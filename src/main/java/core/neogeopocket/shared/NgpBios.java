/*
 * Answers a few BIOS-area reads without a BIOS image: a generated 256-byte table, 27 system vector
 * addresses stored lowest byte first, and one fixed byte at the default handler address. Any other
 * address reads as -1. It also applies a cartridge-specific 64-byte RAM copy during machine reset.
 */
package core.neogeopocket.shared;

import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.memory.MemoryBus;

/** Minimal Neo Geo Pocket BIOS entry points. */
public final class NgpBios {
    public static final int BIOS_BASE = 0x00FF0000;
    public static final int VECTOR_TABLE_BASE = 0x00FFFE00;
    public static final int DEFAULT_INTERRUPT_HANDLER = 0x00FF23DF;
    private static final int SAMPLING_TABLE_BASE = 0x00FFF800;
    private static final byte[] SAMPLING_TABLE = createSamplingTable();
    private static final int[] SYSTEM_VECTORS = {
        0x00FF27A2, 0x00FF1030, 0x00FF1440, 0x00FF12B4,
        0x00FF1222, 0x00FF8D8A, 0x00FF6FD8, 0x00FF7042,
        0x00FF7082, 0x00FF149B, 0x00FF1033, 0x00FF1487,
        0x00FF731F, 0x00FF70CA, 0x00FF17C4, 0x00FF1032,
        0x00FF2BBD, 0x00FF2C0C, 0x00FF2C44, 0x00FF2C86,
        0x00FF2CB4, 0x00FF2D27, 0x00FF2D33, 0x00FF2D3A,
        0x00FF2D4E, 0x00FF2D6C, 0x00FF2D85
    };

    private NgpBios() {
    }

    /**
     * Entry 0 stays 0. From a seed of 1, each next state shifts right and XORs 0xB8 when the low
     * bit was 1; for example 1 becomes 0xB8, then 0x5C.
     */
    private static byte[] createSamplingTable() {
        byte[] table = new byte[256];
        int current = 1;
        for (int i = 1; i < table.length; i++) {
            table[i] = (byte) current;
            int hi = (current & 1) == 0 ? 0 : 0xB8;
            current = (current >>> 1) ^ hi;
        }
        return table;
    }

    /** Copies a 64-byte block of the METALSLUG2ND ROM into RAM when its code signature matches. */
    static void initializeCharacterRam(Cartridge cartridge, MemoryBus memoryBus) {
        // All four checks must match; any other cartridge returns without touching memory.
        if (cartridge == null || cartridge.getCatalog() != 0x61 || cartridge.getRomLength() != 0x400000
                || !"METALSLUG2ND".equals(cartridge.getTitle())) {
            return;
        }
        int[] signature = {
            0x40, 0x32, 0x54, 0x45, 0x4D, 0xf2, 0x88, 0x6a,
            0x00, 0x60, 0xf2, 0x1f, 0x00, 0x20, 0xcf, 0xb0, 0xfe
        };
        // The ROM bytes must equal the signature exactly, or no copy happens.
        for (int i = 0; i < signature.length; i++) {
            if (cartridge.read8(0x28DD04 + i) != signature[i]) {
                return;
            }
        }
        // Copies 64 bytes from ROM 0x28DCC4 into bus address 0x00A1C0 onward.
        for (int i = 0; i < 0x40; i++) {
            memoryBus.write8(0x00A1C0 + i, cartridge.read8(0x28DCC4 + i));
        }
    }

    public static int read8(int address) {
        // Only the low 24 bits are used, and the table range is checked before the vector range.
        int value = address & 0xFFFFFF;
        int samplingIndex = value - SAMPLING_TABLE_BASE;
        if (samplingIndex >= 0 && samplingIndex < SAMPLING_TABLE.length) {
            return SAMPLING_TABLE[samplingIndex] & 0xFF;
        }
        int vectorOffset = value - VECTOR_TABLE_BASE;
        if (vectorOffset >= 0 && vectorOffset < SYSTEM_VECTORS.length * 4) {
            // Byte offset n returns byte n&3 of vector n>>2; for example, 0xFFFE00 yields 0xA2
            // from 0x00FF27A2.
            return (SYSTEM_VECTORS[vectorOffset >>> 2] >>> ((vectorOffset & 3) * 8)) & 0xFF;
        }
        // -1 tells the caller no BIOS byte is defined here.
        return value == DEFAULT_INTERRUPT_HANDLER ? 0x07 : -1;
    }

    public static int vectorAddress(int vectorIndex) {
        // Out-of-range indices return 0 instead of throwing.
        return vectorIndex >= 0 && vectorIndex < SYSTEM_VECTORS.length ? SYSTEM_VECTORS[vectorIndex] : 0;
    }

    public static int vectorIndexForAddress(int address) {
        int value = address & 0xFFFFFF;
        // Linear search returning the first match, or -1.
        for (int i = 0; i < SYSTEM_VECTORS.length; i++) {
            if (SYSTEM_VECTORS[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
