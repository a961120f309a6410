/*
 * Holds the NTSC CPU and PPU clock rates in hertz; never instantiated.
 */
package core.nes.timing;

public final class NesTiming {
    public static final int CPU_HZ_NTSC = 1_789_773;
    public static final int PPU_HZ_NTSC = 5_369_318;

    private NesTiming() {
    }
}
