/*
 * Steps the Z80 core one instruction at a time against a flat 64 KB RamBus and checks registers,
 * flags, cycle counts and stack contents. One test traces documented and undocumented flag bits
 * through add, subtract, 16-bit subtract, DAA and NEG; the other covers LDIR timing and a HALT
 * woken by a mode 1 interrupt.
 */
package core.mastersystem.cpu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Z80Test {
    /** 64 KB of RAM with one interrupt line; port writes are ignored and reads return 0xFF. */
    private static final class RamBus implements Z80Bus {
        final int[] memory = new int[0x10000];
        boolean interrupt;
        long cycles;

        /**
         * Copies the program to address 0, where the CPU starts.
         */
        RamBus(int... program) {
            for (int i = 0; i < program.length; i++) {
                memory[i] = program[i];
            }
        }

        @Override public int read(int address) { return memory[address & 0xFFFF]; }
        @Override public void write(int address, int value) { memory[address & 0xFFFF] = value & 0xFF; }
        @Override public boolean isInterruptPending() { return interrupt; }
        /**
         * Acknowledging clears the line, so one raised interrupt is taken once.
         */
        @Override public void acknowledgeInterrupt() { interrupt = false; }
        @Override public void clock(int cycles) { this.cycles += cycles; }
        @Override public int input(int port) { return 0xFF; }
        @Override public void output(int port, int value) { }
    }

    @Test
    public void arithmeticSetsDocumentedAndUndocumentedFlags() {
        RamBus bus = new RamBus(
                0x3E, 0x7F, 0xC6, 0x01,       // LD A,0x7F; ADD A,1   -> 0x80, S H PV
                0x3E, 0x10, 0xD6, 0x20,       // LD A,0x10; SUB 0x20  -> 0xF0, S Y N C
                0x21, 0x00, 0x00, 0x11, 0x01, 0x00, 0xB7, 0xED, 0x52, // HL=0 DE=1 OR A SBC HL,DE
                0x3E, 0x15, 0xC6, 0x27, 0x27, // 0x15 + 0x27, DAA -> 0x42
                0xED, 0x44);                  // NEG -> 0xBE
        Z80 cpu = new Z80(bus);
        cpu.step();
        cpu.step();
        assertEquals(0x80, cpu.copyRegisters().getA());
        // 0x7F + 1 = 0x80: S (0x80), half carry (0x10) and overflow (0x04) give 0x94.
        assertEquals(0x94, cpu.copyRegisters().getF());
        cpu.step();
        cpu.step();
        assertEquals(0xF0, cpu.copyRegisters().getA());
        // 0x10 - 0x20 = 0xF0 with a borrow: S 0x80, Y 0x20 from result bit 5, N 0x02 and C 0x01
        // give 0xA3.
        assertEquals(0xA3, cpu.copyRegisters().getF());
        // OR A clears carry first, so SBC HL,DE is exactly 0 - 1 = 0xFFFF; S, Y and X come from
        // the high byte 0xFF, plus half borrow, N and C, giving 0xBB.
        for (int i = 0; i < 4; i++) cpu.step();
        assertEquals(0xFF, cpu.copyRegisters().getH());
        assertEquals(0xBB, cpu.copyRegisters().getF());
        for (int i = 0; i < 3; i++) cpu.step();
        // BCD 15 + 27: the binary sum 0x3C is corrected to 0x42.
        assertEquals(0x42, cpu.copyRegisters().getA());
        cpu.step();
        assertEquals(0xBE, cpu.copyRegisters().getA());
        // 0 - 0x42 = 0xBE: S, Y and X from the result, half borrow, N, and carry because A was
        // non-zero, again 0xBB.
        assertEquals(0xBB, cpu.copyRegisters().getF());
    }

    @Test
    public void blockCopyRepeatsAndHaltWakesIntoModeOneInterrupt() {
        RamBus bus = new RamBus(
                0x21, 0x00, 0x40, 0x11, 0x00, 0x50, 0x01, 0x03, 0x00, // HL=0x4000 DE=0x5000 BC=3
                0xED, 0xB0,                                           // LDIR
                0x31, 0x00, 0x60, 0xED, 0x56, 0xFB, 0x76);            // SP=0x6000 IM 1 EI HALT
        bus.memory[0x4000] = 0x11;
        bus.memory[0x4001] = 0x22;
        bus.memory[0x4002] = 0x33;
        Z80 cpu = new Z80(bus);
        for (int i = 0; i < 3; i++) cpu.step();
        // Each repeating LDIR step costs 21 T-states and the last, where BC reaches 0, costs 16;
        // P/V is cleared at that point.
        assertEquals(21, cpu.step());
        assertEquals(21, cpu.step());
        assertEquals(16, cpu.step());
        assertEquals(0x33, bus.memory[0x5002]);
        assertEquals(0, cpu.copyRegisters().getB() | cpu.copyRegisters().getC());
        assertEquals(0, cpu.copyRegisters().getF() & 0x04);

        for (int i = 0; i < 4; i++) cpu.step();
        assertEquals(4, cpu.step()); // halted
        bus.interrupt = true;
        // Accepting a mode 1 interrupt from halt takes 13 T-states and continues at the fixed
        // address 0x38.
        assertEquals(13, cpu.step());
        assertEquals(0x38, cpu.getPc());
        // The pushed return address is the byte after HALT.
        assertEquals(0x12, bus.memory[0x5FFE]);
        assertEquals(0x00, bus.memory[0x5FFF]);
    }
}
