/*
 * Runs the Z80 one instruction at a time until the VDP reports a finished frame or a cycle ceiling
 * is reached. runFrame clears any stale frame-ready flag first and returns the cycles it consumed.
 */
package core.mastersystem.timing;

import core.mastersystem.cpu.Z80;
import core.mastersystem.vdp.Vdp;

/**
 * Reloj simplificado de Master System: ejecuta Z80 hasta terminar un frame VDP.
 */
public final class MasterSystemClock {
    private final Z80 cpu;
    private final Vdp vdp;

    public MasterSystemClock(Z80 cpu, Vdp vdp) {
        this.cpu = cpu;
        this.vdp = vdp;
    }

    public int runFrame() {
        vdp.consumeFrameReady();
        int consumedZ80Cycles = 0;
        int zMasterCycleBudget = vdp.cpuCyclesPerFrame() * 2;
        while (consumedZ80Cycles < zMasterCycleBudget) {
            // A step that reports zero or negative cycles still counts as one, so the count always
            // rises and the loop ends.
            int step = Math.max(1, cpu.step());
            consumedZ80Cycles += step;
            if (vdp.consumeFrameReady()) {
                break;
            }
        }
        return consumedZ80Cycles;
    }
}
