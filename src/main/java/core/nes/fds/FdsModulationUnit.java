/*
 * Runs the FDS modulator. A 32-entry table of 3-bit values is writable only while halted. Each
 * table step either adds a bias delta to a signed 7-bit counter or resets it. Steps come from a
 * 16-bit fractional accumulator that gains the 12-bit frequency per CPU cycle, or 0x10000 when
 * forceCarry is set, and every full 0x10000 advances one step. A separate sample-rate path adds a
 * whole sample's worth of cycles at once. The counter then feeds FdsAudioMath to bend the wave
 * pitch.
 */
package core.nes.fds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * FDS wave-table modulation unit.
 *
 * <p>Implements the modulation table, modulator counter, counter bias, and wave
 * pitch calculation used by the FDS audio channel.
 */
final class FdsModulationUnit {
    /**
     * Indexed by a table value 0–7; value 4 resets the counter instead, so its entry is never
     * added.
     */
    private static final int[] BIAS_DELTAS = {0, 1, 2, 4, 0, -4, -2, -1};

    private final byte[] table = new byte[32];
    private boolean halted = true;
    private boolean forceCarry;
    private int frequency;
    private int tablePosition;
    private int counter;
    private long accumulator; // fractional step accumulator; each 0x10000 advances the table once

    void reset() {
        for (int i = 0; i < table.length; i++) table[i] = 0;
        halted = true; forceCarry = false; frequency = 0; tablePosition = 0; counter = 0; accumulator = 0;
    }

    void writeTable(int value) {
        // Writes while running are dropped.
        if (!halted) return;
        // tablePosition counts half-entries: position 6 writes index 3, then moves to 8, so each
        // write fills one whole entry.
        table[tablePosition >>> 1 & 0x1F] = (byte)(value & 0x07);
        tablePosition = (tablePosition + 2) & 0x3F;
    }

    int tableValue(int address) { return table[address & 0x1F] & 0x07; }
    /**
     * Masks to 7 bits and sign-extends: 0x3F gives 63, 0x40 gives −64, 0x7F gives −1.
     */
    void setCounter(int value) { counter = sign7(value & 0x7F); }
    int counter() { return counter; }
    void setFrequencyLow(int value) { frequency = (frequency & 0x0F00) | (value & 0xFF); }
    /**
     * Halting clears the accumulator, so after restart the first step needs a full 0x10000.
     */
    void setFrequencyHighAndHalt(int value) { frequency = (frequency & 0x00FF) | ((value & 0x0F) << 8); halted = (value & 0x80) != 0; forceCarry = (value & 0x40) != 0; if (halted) accumulator = 0L; }
    int frequencyLow() { return frequency & 0xFF; }
    int frequencyHighAndHalt() { return (halted ? 0x80 : 0) | (forceCarry ? 0x40 : 0) | ((frequency >>> 8) & 0x0F); }
    int modulatedWavePitch(int wavePitch, int carrierGain) { return FdsAudioMath.modulatedWavePitch(wavePitch, counter, carrierGain); }
    int modulatedWavePitch(int wavePitch, int carrierGain, double apuRate) {
        if (apuRate > 0 && !halted && (forceCarry || frequency != 0)) {
            // Example: at apuRate 44100 there are about 40.58 CPU clocks per sample, so frequency
            // 0x100 adds about 10390 per call.
            double clocks = 1_789_773.0 / apuRate; long step = forceCarry ? 0x10000L : (frequency & 0xFFFL);
            accumulator += Math.round(step * clocks); while (accumulator >= 0x10000L) { accumulator -= 0x10000L; advanceTable(); }
        }
        return modulatedWavePitch(wavePitch, carrierGain);
    }

    void clockCpuCycle() {
        // Example: frequency 0x800 adds 0x800 per cycle and advances once every 32 cycles;
        // forceCarry advances on every cycle.
        if (halted || (!forceCarry && frequency == 0)) return;
        long step = forceCarry ? 0x10000L : (frequency & 0xFFFL);
        accumulator += step;
        while (accumulator >= 0x10000L) { accumulator -= 0x10000L; advanceTable(); }
    }

    boolean requiresCpuClock() { return !halted && (forceCarry || frequency != 0); }

    void writeState(DataOutputStream o) throws IOException {
        o.write(table); o.writeBoolean(halted); o.writeBoolean(forceCarry); o.writeInt(frequency); o.writeInt(tablePosition); o.writeInt(counter); o.writeLong(accumulator);
    }

    void readState(DataInputStream i) throws IOException { readState(i, false, true, true); }
    void readState(DataInputStream i, boolean legacyTablePosition, boolean hasForceCarry) throws IOException { readState(i, legacyTablePosition, hasForceCarry, false); }
    /**
     * legacyTablePosition turns a 5-bit entry index into half-entry units. hasForceCarry false
     * means the stream has no flag to read. A legacy double 0.25 becomes 16384, and floorMod maps
     * −1 to 0xFFFF.
     */
    void readState(DataInputStream i, boolean legacyTablePosition, boolean hasForceCarry, boolean longAccumulator) throws IOException {
        i.readFully(table); halted = i.readBoolean(); forceCarry = hasForceCarry && i.readBoolean(); frequency = i.readInt() & 0x0FFF; int pos = i.readInt();
        tablePosition = legacyTablePosition ? ((pos & 0x1F) << 1) : (pos & 0x3F); counter = i.readInt();
        if (longAccumulator) {
            accumulator = Math.floorMod(i.readLong(), 0x10000L);
        } else {
            double legacy = Math.max(0.0, i.readDouble());
            accumulator = Math.round(legacy * 65_536.0) % 65_536L;
        }
    }

    private void advanceTable() {
        // Each entry is read on two consecutive steps, because the position moves by 1 while the
        // index uses position >>> 1.
        int value = table[(tablePosition >>> 1) & 0x1F] & 0x07; tablePosition = (tablePosition + 1) & 0x3F;
        // Wraps in 7 bits: counter 63 plus delta 1 gives 64, which sign7 turns into −64.
        if (value == 4) counter = 0; else counter = sign7((counter + BIAS_DELTAS[value]) & 0x7F);
    }

    private static int sign7(int value) { return value >= 64 ? value - 128 : value; }
}
