/*
 * Holds CPU and PPU clock rates and the scanline count per frame for each video standard. NTSC is
 * the only constant, and its values are read through plain getters.
 */
package core.nes.profile;

/** Estándares de vídeo con su temporización de CPU, PPU y scanlines. */
public enum NesVideoStandard {
    NTSC(1_789_773, 5_369_318, 262);
    private final int cpuHz;
    private final int ppuHz;
    private final int scanlinesPerFrame;

    NesVideoStandard(int cpuHz, int ppuHz, int scanlinesPerFrame) {
        this.cpuHz = cpuHz;
        this.ppuHz = ppuHz;
        this.scanlinesPerFrame = scanlinesPerFrame;
    }

    public int cpuHz() {
        return cpuHz;
    }

    public int ppuHz() {
        return ppuHz;
    }

    public int scanlinesPerFrame() {
        return scanlinesPerFrame;
    }
}
