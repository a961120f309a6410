/*
 * Decides when to swap disks automatically from a stream of disk-status polls made while the motor
 * timer is above 1. After 24 qualifying ready polls it returns EJECT. After enough later polls
 * with no disk it returns INSERT_NEXT, and the caller performs the action. clock counts cycles
 * since the last poll, and a gap longer than 2048 cycles restarts both streaks.
 */
package core.nes.fds;

final class FdsAutoDiskCycler {
    private static final int AUTO_EJECT_READY_POLLS = 24;
    private static final int AUTO_INSERT_NO_DISK_POLLS = 12;
    private static final int AUTO_STATUS_POLL_GAP_CPU_CYCLES = 2_048;

    private boolean enabled;
    private boolean diskEjected;
    private int readyPolls;
    private int noDiskPolls;
    private int cyclesSinceDiskStatusRead;

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        resetState();
    }

    void resetState() {
        diskEjected = false;
        readyPolls = 0;
        noDiskPolls = 0;
        // Starting above the gap makes the first poll clear both counters. clock stops
        // incrementing one past the gap, so the count cannot overflow.
        cyclesSinceDiskStatusRead = AUTO_STATUS_POLL_GAP_CPU_CYCLES + 1;
    }

    void clock() {
        if (enabled && cyclesSinceDiskStatusRead <= AUTO_STATUS_POLL_GAP_CPU_CYCLES + 1) {
            cyclesSinceDiskStatusRead++;
        }
    }

    Action poll(int cpuCycle, int motorOnTimer, boolean diskInserted, boolean diskReady) {
        if (!enabled || motorOnTimer <= 1) {
            return Action.NONE;
        }
        if (cyclesSinceDiskStatusRead > AUTO_STATUS_POLL_GAP_CPU_CYCLES) {
            readyPolls = 0;
            noDiskPolls = 0;
        }
        cyclesSinceDiskStatusRead = 0;
        if (!diskInserted) {
            return pollNoDisk();
        }
        // Ready polls count only when the cycle is a multiple of 8. A ready poll on cycle 13, for
        // example, resets the streak instead.
        if (diskReady && (cpuCycle & 0x07) == 0) {
            return pollReadyDisk();
        }
        readyPolls = 0;
        return Action.NONE;
    }

    private Action pollReadyDisk() {
        noDiskPolls = 0;
        if (diskEjected) {
            return Action.NONE;
        }
        readyPolls++;
        if (readyPolls < AUTO_EJECT_READY_POLLS) {
            return Action.NONE;
        }
        diskEjected = true;
        readyPolls = 0;
        // The no-disk count starts at 1, so 11 more no-disk polls trigger INSERT_NEXT.
        noDiskPolls = 1;
        return Action.EJECT;
    }

    private Action pollNoDisk() {
        readyPolls = 0;
        if (!diskEjected) {
            return Action.NONE;
        }
        noDiskPolls++;
        if (noDiskPolls < AUTO_INSERT_NO_DISK_POLLS) {
            return Action.NONE;
        }
        diskEjected = false;
        noDiskPolls = 0;
        return Action.INSERT_NEXT;
    }

    enum Action {
        NONE,
        EJECT,
        INSERT_NEXT
    }
}
