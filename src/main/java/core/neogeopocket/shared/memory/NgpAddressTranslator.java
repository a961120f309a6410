/*
 * Addresses with a zero top byte are only masked to 24 bits. With a non-zero top byte the low 24
 * bits are kept when they hit 0x4000–0xBFFF, a cartridge window or the unmapped upper range;
 * otherwise the top byte selects a 1 MB bank folded into a cartridge window.
 */
package core.neogeopocket.shared.memory;

/**
 * Maps CPU addresses to 24-bit physical addresses. Addresses with bits set
 * above the 24-bit range are either taken directly or folded into a
 * cartridge window, using the upper byte as a bank number.
 */
final class NgpAddressTranslator {
    private static final int DIRECT_ADDRESS_MASK = 0x00FF_FFFF;
    private static final int FAR_OFFSET_MASK = 0x000F_FFFF;
    private static final int FAR_BANK_SHIFT = 20;
    private static final int LOW_CART_BASE = 0x0020_0000;
    private static final int LOW_CART_LIMIT = 0x0040_0000;
    private static final int HIGH_CART_BASE = 0x0080_0000;
    private static final int HIGH_CART_LIMIT = 0x00A0_0000;

    private NgpAddressTranslator() {
    }

    /**
     * 0x02012345 gives candidate 0x212345, a cartridge address, and is kept; 0x05012345 gives
     * 0x512345, outside both windows, so it falls back to 0x12345 | 0x200000 = 0x212345.
     */
    static int toPhysical(int address) {
        if ((address & 0xFF00_0000) != 0) {
            int direct = address & DIRECT_ADDRESS_MASK;
            if ((direct >= 0x4000 && direct < 0xC000)
                    || isCartridgeWindow(direct)
                    || isUnmappedUpperWindow(direct)) {
                return direct;
            }

            int farBank = (address >>> 24) & 0xFF;
            if (farBank == 0x01) {
                return (address & FAR_OFFSET_MASK) | LOW_CART_BASE;
            }

            if (farBank <= 0x0F) {
                int offset = address & FAR_OFFSET_MASK;
                int candidate = (farBank << FAR_BANK_SHIFT) | offset;
                if (isCartridgeWindow(candidate)) {
                    return candidate;
                }
                return offset | LOW_CART_BASE;
            }
            // For top bytes 0x10 and up, the low 24 bits are kept only for 0x0000–0x3FFF,
            // cartridge windows or BIOS space; anything else folds into the low cartridge window.
            return isKnownDirectWindow(direct) ? direct : (address & FAR_OFFSET_MASK) | LOW_CART_BASE;
        }
        return address & DIRECT_ADDRESS_MASK;
    }

    private static boolean isKnownDirectWindow(int address) {
        return address < 0xC000
                || isCartridgeWindow(address)
                || address >= 0xFF0000;
    }

    private static boolean isCartridgeWindow(int address) {
        return (address >= LOW_CART_BASE && address < LOW_CART_LIMIT)
                || (address >= HIGH_CART_BASE && address < HIGH_CART_LIMIT);
    }

    /**
     * MemoryBus reads unmapped addresses in this range as 0x00 rather than 0xFF.
     */
    static boolean isUnmappedUpperWindow(int address) {
        return address >= HIGH_CART_LIMIT && address < 0xFF0000;
    }
}
