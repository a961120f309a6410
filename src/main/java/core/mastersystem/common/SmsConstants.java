/*
 * Shared sizes, screen geometry and clock figures for the core, held only as static constants.
 */
package core.mastersystem.common;

/** Constantes compartidas para Sega Master System y Game Gear. */
public final class SmsConstants {
    public static final int RAM_SIZE = 0x2000;
    public static final int VRAM_SIZE = 0x4000;
    public static final int CRAM_SIZE = 0x20;
    public static final int MAX_CRAM_SIZE = 0x40;
    /**
     * Power of two, so callers test size modulo bank with length & (ROM_BANK_SIZE - 1).
     */
    public static final int ROM_BANK_SIZE = 0x4000;
    public static final int SCREEN_WIDTH = 256;
    public static final int SCREEN_HEIGHT = 192;
    public static final int GAME_GEAR_SCREEN_WIDTH = 160;
    public static final int GAME_GEAR_SCREEN_HEIGHT = 144;
    /**
     * The 160x144 Game Gear window is centred in the 256x192 buffer: (256-160)/2 = 48 and
     * (192-144)/2 = 24.
     */
    public static final int GAME_GEAR_VIEWPORT_X = 48;
    public static final int GAME_GEAR_VIEWPORT_Y = 24;
    // Buffer comun para Master System y para el viewport interno de Game Gear.
    public static final int INTERNAL_SCREEN_WIDTH = 256;
    public static final int INTERNAL_SCREEN_HEIGHT = 192;
    /**
     * 256 * 192 = 49152 pixels; the Game Gear frame below is 160 * 144 = 23040.
     */
    public static final int FRAME_PIXELS = INTERNAL_SCREEN_WIDTH * INTERNAL_SCREEN_HEIGHT;
    public static final int GAME_GEAR_FRAME_PIXELS = GAME_GEAR_SCREEN_WIDTH * GAME_GEAR_SCREEN_HEIGHT;
    public static final int CPU_CLOCK_HZ = 3_579_545;
    public static final int PAL_CPU_CLOCK_HZ = 3_546_895;
    public static final int NTSC_TOTAL_SCANLINES = 262;
    public static final int PAL_TOTAL_SCANLINES = 313;
    public static final int NTSC_FPS = 60;
    public static final int PAL_FPS = 50;
    /**
     * Integer division truncates: 3579545 / 60 = 59659 and 3546895 / 50 = 70937 cycles per frame.
     */
    public static final int NTSC_CPU_CYCLES_PER_FRAME = CPU_CLOCK_HZ / NTSC_FPS;
    public static final int PAL_CPU_CYCLES_PER_FRAME = PAL_CPU_CLOCK_HZ / PAL_FPS;

    private SmsConstants() {}
}
