/*
 * Holds fixed numbers shared by the NGP core: cartridge and header offsets, CPU clock and frame
 * timing, screen size, and interrupt and timer register addresses and levels; it has no state or
 * behavior.
 */
package core.neogeopocket.shared;

/** Direcciones de hardware y tiempos de NGP. */
public final class NgpConstants {
    /**
     * Private constructor, so the class only holds static constants and cannot be instantiated.
     */
    private NgpConstants() {}

    public static final int CARTRIDGE_BASE = 0x0020_0000;
    public static final int INTERRUPT_VECTOR_TABLE = 0x6FB8;
    public static final int CPU_CLOCK_HZ = 6_144_000;
    public static final int FRAMES_PER_SECOND = 60;
    /**
     * Integer division of the clock by the frame rate: 6,144,000 / 60 = 102,400 cycles per frame,
     * with no remainder.
     */
    public static final int CYCLES_PER_FRAME = CPU_CLOCK_HZ / FRAMES_PER_SECOND;

    public static final int SCREEN_WIDTH = 160;
    public static final int SCREEN_HEIGHT = 152;
    public static final int SCANLINES_PER_FRAME = 199;

    /**
     * Byte offsets inside the cartridge header; the catalog at 0x20 leaves two bytes before the
     * sub-catalog at 0x22.
     */
    public static final int HEADER_LICENSE_OFFSET = 0x00;
    public static final int HEADER_ENTRY_OFFSET = 0x1C;
    public static final int HEADER_CATALOG_OFFSET = 0x20;
    public static final int HEADER_SUB_CATALOG_OFFSET = 0x22;
    public static final int HEADER_MODE_OFFSET = 0x23;
    public static final int HEADER_TITLE_OFFSET = 0x24;
    /**
     * The title spans offsets 0x24 through 0x2F.
     */
    public static final int HEADER_TITLE_LENGTH = 12;

    public static final int TIMER01_MODE_ADDRESS = 0x0024;
    public static final int VIDEO_INTERRUPT_CONTROL_REGISTER = 0x8000;
    public static final int VBLANK_INTERRUPT_ENABLE_MASK = 0x80;
    public static final int VBLANK_VECTOR_ADDRESS = 0x6FCC;
    public static final int VBLANK_INTERRUPT_LEVEL = 4;
    public static final int VBLANK_INTERRUPT_INDEX = 5;
    public static final int VBLANK_DMA_VECTOR = 11;

    public static final int TIMER0_INTERRUPT_LEVEL_ADDRESS = 0x73;
    public static final int TIMER23_INTERRUPT_LEVEL_ADDRESS = 0x74;
    public static final int TIMER_OPERATION_CONTROL_ADDRESS = 0x20;
    public static final int TIMER0_THRESHOLD_ADDRESS = 0x22;
    public static final int TIMER1_THRESHOLD_ADDRESS = 0x23;
    public static final int TIMER_FLIP_FLOP_CONTROL_ADDRESS = 0x25;
    public static final int TIMER2_THRESHOLD_ADDRESS = 0x26;
    public static final int TIMER3_THRESHOLD_ADDRESS = 0x28;
    public static final int TIMER0_VECTOR_ADDRESS = 0x6FD4;
    public static final int TIMER_INTERRUPT_COUNT = 4;
    public static final int TIMER0_DMA_VECTOR = 0x10;
    public static final int TIMER0_INTERRUPT_INDEX = 7;
    /**
     * Alias of TIMER0_INTERRUPT_INDEX, so both equal 7 and change together.
     */
    public static final int TIMER_INTERRUPT_BASE_INDEX = TIMER0_INTERRUPT_INDEX;
    public static final int TIMER0_HBLANK_CLOCK_MASK = 0x80;
    public static final int TIMER0_ENABLE_MASK = 0x01;
}
