/*
 * Fixed sizes, the 16-bit CPU address mask, the three interrupt vector addresses, screen
 * dimensions and the PPU-to-CPU clock ratio, gathered in a class that cannot be instantiated.
 */
package core.nes.common;

public final class NesConstants {
    public static final int PRG_ROM_BANK_SIZE = 16 * 1024;
    public static final int CHR_BANK_SIZE = 8 * 1024;
    public static final int INTERNAL_RAM_SIZE = 2 * 1024;

    /**
     * ANDing with this keeps an address in 16 bits, so 0x10000 wraps to 0.
     */
    public static final int CPU_ADDRESS_MASK = 0xFFFF;
    public static final int CPU_VECTOR_NMI = 0xFFFA;
    public static final int CPU_VECTOR_RESET = 0xFFFC;
    public static final int CPU_VECTOR_IRQ = 0xFFFE;

    public static final int SCREEN_WIDTH = 256;
    public static final int SCREEN_HEIGHT = 240;
    public static final int PPU_CYCLES_PER_CPU_CYCLE = 3;

    private NesConstants() {
    }
}
