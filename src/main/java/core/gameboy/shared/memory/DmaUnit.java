/*
 * Copies 160 bytes into OAM over time. start latches the source page, and after an 8-cycle delay
 * tick copies one byte per 4 cycles, 640 cycles in all. canAccessOam is false only while bytes
 * remain, so the delay does not block OAM.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class DmaUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private int dmaSource;
    private int pendingDmaSource;
    private int dmaIndex;
    private int dmaCyclesRemaining;
    private int dmaCycleCounter;
    private int dmaStartDelay;

    void start(int value) {
        pendingDmaSource = (value & 0xFF) << 8;
        dmaStartDelay = 8;
    }

    /**
     * Delay cycles are spent one at a time and the rest of the call goes to copying, with
     * leftovers under 4 carried in dmaCycleCounter. A value of 0xC1 copies 0xC100-0xC19F. Returns
     * whether any byte was copied during this call.
     */
    boolean tick(int cycles, SourceReader reader, byte[] oam) {
        while (dmaStartDelay > 0 && cycles > 0) {
            dmaStartDelay--;
            cycles--;
            if (dmaStartDelay == 0) {
                begin();
            }
        }
        if (dmaCyclesRemaining <= 0 || cycles <= 0) {
            return false;
        }
        dmaCycleCounter += cycles;
        boolean copied = false;
        while (dmaCyclesRemaining > 0 && dmaCycleCounter >= 4 && dmaIndex < 160) {
            dmaCycleCounter -= 4;
            oam[dmaIndex] = (byte) reader.read(dmaSource + dmaIndex);
            dmaIndex++;
            dmaCyclesRemaining -= 4;
            copied = true;
        }
        if (dmaIndex >= 160) {
            dmaCyclesRemaining = 0;
            dmaCycleCounter = 0;
        }
        return copied;
    }

    boolean canAccessOam() {
        return dmaCyclesRemaining <= 0;
    }

    private void begin() {
        dmaSource = pendingDmaSource;
        dmaIndex = 0;
        dmaCycleCounter = 0;
        dmaCyclesRemaining = 160 * 4;
    }

    interface SourceReader {
        int read(int address);
    }
}
