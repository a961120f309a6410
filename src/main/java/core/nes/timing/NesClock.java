package core.nes.timing;

import core.nes.apu.Apu;
import core.nes.cpu.Cpu6502;
import core.nes.ppu.Ppu;

/**
 * Drives the PPU and APU in lockstep with the CPU, one CPU cycle at a time, and forwards the PPU's
 * NMI and the cartridge and APU IRQ lines back to the CPU.
 */
public final class NesClock {
    private final Cpu6502 cpu;
    private final Ppu ppu;
    private final Apu apu;

    public NesClock(Cpu6502 cpu, Ppu ppu, Apu apu) {
        this.cpu = cpu;
        this.ppu = ppu;
        this.apu = apu;
        this.cpu.setCycleListener(this::clockSingleCpuCycle);
    }

    public int stepCpuInstruction() {
        int consumed = cpu.step() + cpu.consumePendingBusStallCycles();
        int advanced = cpu.getCyclesConsumedThisInstruction();
        // Cycles the CPU already clocked through the listener during the instruction are skipped,
        // so each cycle is clocked exactly once.
        while (advanced < consumed) {
            clockSingleCpuCycle();
            advanced++;
        }
        return consumed;
    }

    public int stepCpuCycles(int cpuCycles) {
        // Negative counts are treated as zero and nothing is clocked.
        int safeCycles = Math.max(0, cpuCycles);
        for (int i = 0; i < safeCycles; i++) {
            clockSingleCpuCycle();
        }
        return safeCycles;
    }

    private void clockSingleCpuCycle() {
        // Three PPU dots per CPU cycle.
        ppu.clock(3);
        ppu.clockCartridgeCpuCycle();
        apu.clock(1);

        int nmiDelay = ppu.pollNmiDelay();
        if (nmiDelay >= 0) {
            cpu.requestNmi(nmiDelay);
        }

        // The IRQ line is level-driven: it is re-evaluated every cycle and cleared once the
        // cartridge and the APU release it.
        if (ppu.isCartridgeIrqAsserted() || apu.isIrqAsserted()) {
            cpu.requestIrq();
        } else {
            cpu.clearIrq();
        }
    }
}
