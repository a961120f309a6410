/*
 * Describes one flash chip (present flag, type code, ID bytes, capacity), chosen from the ROM
 * length. The low chip grows through 512 KiB, 1 MiB and 2 MiB, and a high chip exists only when
 * the ROM is longer than 2 MiB. The flash model uses the capacity for mirroring and idByte for
 * ID-mode reads.
 */
package core.neogeopocket.shared.cartridge;

final class FlashChipIdentity {
    /**
     * Also marks the boundary between the low and high chips in flash offsets.
     */
    static final int CHIP_BYTES = 0x200000;
    private static final int MANUFACTURER_TOSHIBA = 0x98;
    private static final int DEVICE_4_MBIT = 0xAB;
    private static final int DEVICE_8_MBIT = 0x2C;
    private static final int DEVICE_16_MBIT = 0x2F;
    private static final int SIGNATURE_BYTE_2 = 0x02;
    private static final int SIGNATURE_BYTE_3 = 0x80;

    private final boolean present;
    private final int typeCode;
    private final int manufacturerId;
    private final int deviceId;
    private final int capacityBytes;

    private FlashChipIdentity(boolean present, int typeCode, int manufacturerId,
            int deviceId, int capacityBytes) {
        this.present = present;
        this.typeCode = typeCode;
        this.manufacturerId = manufacturerId & 0xFF;
        this.deviceId = deviceId & 0xFF;
        this.capacityBytes = capacityBytes;
    }

    /**
     * Example: a 0x90000-byte ROM is over 0x80000 but within 0x100000, so it gets type 2 with a 1
     * MiB capacity.
     */
    static FlashChipIdentity lowForRomLength(int romLength) {
        if (romLength <= 0x80000) {
            return new FlashChipIdentity(
                    true,
                    1,
                    MANUFACTURER_TOSHIBA,
                    DEVICE_4_MBIT,
                    0x80000
            );
        }
        if (romLength <= 0x100000) {
            return new FlashChipIdentity(
                    true,
                    2,
                    MANUFACTURER_TOSHIBA,
                    DEVICE_8_MBIT,
                    0x100000
            );
        }
        return new FlashChipIdentity(
                true,
                3,
                MANUFACTURER_TOSHIBA,
                DEVICE_16_MBIT,
                CHIP_BYTES
        );
    }

    /**
     * Example: a 0x300000-byte ROM gets a full 2 MiB high chip, and the high chip sees its last 1
     * MiB past the padded end as 0xFF.
     */
    static FlashChipIdentity highForRomLength(int romLength) {
        if (romLength <= CHIP_BYTES) {
            return absent();
        }
        return new FlashChipIdentity(
                true,
                3,
                MANUFACTURER_TOSHIBA,
                DEVICE_16_MBIT,
                CHIP_BYTES
        );
    }

    /**
     * An absent chip still reports CHIP_BYTES as its capacity, returns 0xFF for every ID byte and
     * 0 for signatureByte3.
     */
    static FlashChipIdentity absent() {
        return new FlashChipIdentity(false, 0, 0xFF, 0xFF, CHIP_BYTES);
    }

    boolean present() {
        return present;
    }

    int capacityBytes() {
        return capacityBytes;
    }

    int typeCode() {
        return typeCode;
    }

    int signatureByte3() {
        return present ? SIGNATURE_BYTE_3 : 0;
    }

    /**
     * Only the low two bits of the index matter, so every 4-byte ID area gives manufacturer,
     * device and the two fixed signature bytes in that order.
     */
    int idByte(int addressIndex) {
        if (!present) {
            return 0xFF;
        }
        return switch (addressIndex & 3) {
            case 0 -> manufacturerId;
            case 1 -> deviceId;
            case 2 -> SIGNATURE_BYTE_2;
            case 3 -> SIGNATURE_BYTE_3;
            default -> 0xFF;
        };
    }
}
