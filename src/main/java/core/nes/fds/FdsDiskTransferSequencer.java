/*
 * Paces disk byte transfers and tracks the CRC phase that follows a block. clock counts down one
 * step per enabled call and returns true every 150th one while the motor runs and neither headBusy
 * nor updateSuppressed is set. updateCrcTransfer reacts to control writes: clearing the CRC enable
 * bit cancels the CRC phase, and a rising CRC transfer bit arms two CRC bytes and restarts the
 * period. The counter and the CRC fields are saved by separate methods, so states before version 7
 * restore only the counter.
 */
package core.nes.fds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class FdsDiskTransferSequencer {
    private static final int TRANSFER_PERIOD_CPU_CYCLES = 150;
    private static final int CRC_ENABLE_RESET = 0x40;
    private static final int CRC_TRANSFER = 0x10;

    private int counter;
    private boolean crcError;
    private int crcBytesRemaining;

    void reset() {
        counter = TRANSFER_PERIOD_CPU_CYCLES;
        crcError = false;
        crcBytesRemaining = 0;
    }

    boolean clock(boolean motorEnabled, boolean headBusy, boolean updateSuppressed) {
        if (!motorEnabled || headBusy || updateSuppressed) {
            return false;
        }
        // Disabled calls leave the counter untouched, so counting resumes where it stopped;
        // starting from 150, the 150th enabled call returns true and reloads it.
        if (--counter > 0) {
            return false;
        }
        resetCounter();
        return true;
    }

    void resetCounter() {
        counter = TRANSFER_PERIOD_CPU_CYCLES;
    }

    void clearCrcTransfer() {
        crcBytesRemaining = 0;
    }

    boolean crcTransferActive() {
        return crcBytesRemaining > 0;
    }

    void consumeCrcByte() {
        crcBytesRemaining--;
    }

    boolean crcError() {
        return crcError;
    }

    void updateCrcTransfer(int previousFdsctrl, int newFdsctrl) {
        if ((newFdsctrl & CRC_ENABLE_RESET) == 0) {
            crcError = false;
            crcBytesRemaining = 0;
        } else if ((previousFdsctrl & CRC_TRANSFER) == 0
                && (newFdsctrl & CRC_TRANSFER) != 0) {
            crcError = false;
            crcBytesRemaining = 2;
            resetCounter();
        }
    }

    void writeCounter(DataOutputStream data) throws IOException {
        data.writeInt(counter);
    }

    void readCounter(DataInputStream data) throws IOException {
        counter = data.readInt();
    }

    void writeCrcState(DataOutputStream data) throws IOException {
        data.writeBoolean(crcError);
        data.writeInt(crcBytesRemaining);
    }

    void readCrcState(DataInputStream data, int version) throws IOException {
        // States before version 7 carry no CRC fields: nothing is read and the CRC phase is
        // cleared; a negative stored count is raised to 0.
        crcError = version >= 7 && data.readBoolean();
        crcBytesRemaining = version >= 7 ? Math.max(0, data.readInt()) : 0;
    }
}
