/*
 * Emulates the disk drive's register interface. Writes to 0x4020..0x4026 set the IRQ timer, master
 * enable, data latch, transfer control and external connector, and reads of 0x4030..0x4033 return
 * status, data and disk state. Each CPU cycle clocks, in order, the timer, the transfer sequencer
 * (which moves one byte between the medium and the data latch when it signals), the ready-delay
 * countdown and the auto disk cycler. When the head reaches the end of a side it is rewound, and
 * the drive stays not ready for DISK_READY_DELAY_CPU_CYCLES cycles. Register state and medium
 * state serialize into one versioned binary block.
 */
package core.nes.fds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class FdsDiskDrive {
    private static final int MASTER_DISK_IO_ENABLE = 0x01;
    private static final int MOTOR_STOP = 0x02;
    private static final int TRANSFER_RESET = 0x01;
    private static final int TRANSFER_MODE_READ = 0x04;
    private static final int TRANSFER_IRQ_ENABLE = 0x80;

    /**
     * Bits of the 0x4032 disk status value; with no disk all four are set (0x47).
     */
    private static final int DISK_STATUS_NO_DISK = 0x01;
    private static final int DISK_STATUS_NOT_READY = 0x02;
    private static final int DISK_STATUS_WRITE_PROTECT = 0x04;
    private static final int DISK_STATUS_PHYSICAL_READY_LINE = 0x40;

    /**
     * Bits of the 0x4030 status value.
     */
    private static final int STATUS_TIMER_IRQ = 0x01;
    private static final int STATUS_BYTE_READY = 0x80;
    private static final int STATUS_NAMETABLE_ARRANGEMENT = 0x08;
    private static final int STATUS_CRC_ERROR = 0x10;
    private static final int STATUS_END_OF_HEAD = 0x40;

    private static final int STATE_MAGIC = 0x46445344;
    /**
     * Version written by saveState; loadState accepts versions 2 through this value and fills
     * fields added later with defaults.
     */
    private static final int STATE_VERSION = 7;
    static final int DISK_READY_DELAY_CPU_CYCLES = 1200;

    private final FdsDiskMedium medium;
    private final FdsIrqTimer timer = new FdsIrqTimer();
    private final FdsAutoDiskCycler autoDiskCycler = new FdsAutoDiskCycler();
    private final FdsDiskTransferSequencer transfer = new FdsDiskTransferSequencer();
    /**
     * Last value written to 0x4025. Bit 1 stops the motor, bit 2 selects read mode, bit 0 resets
     * the transfer, bit 7 enables the transfer IRQ, and bit 3 is echoed in the 0x4030 status.
     */
    private int control;

    private int masterControl;
    private int dataLatch;
    private boolean byteReady;
    private boolean transferIrqPending;
    private boolean endOfHead;
    private boolean headReturning;
    /**
     * Cycles left before the disk counts as ready; it is zero whenever no disk is present.
     */
    private int readyDelayCounter;
    private int externalConnectorOutput;

    FdsDiskDrive(FdsDiskImage image) {
        this.medium = new FdsDiskMedium(image);
        reset();
    }

    /**
     * Leaves the motor stopped, disk I/O disabled and the external output at 0xFF. The head is
     * rewound before markDiskNotReady starts the ready delay, which happens only if a disk is
     * present.
     */
    void reset() {
        timer.reset();
        transfer.reset();
        control = MOTOR_STOP;
        masterControl = 0;
        dataLatch = 0;
        byteReady = false;
        transferIrqPending = false;
        endOfHead = false;
        headReturning = false;
        externalConnectorOutput = 0xff;
        autoDiskCycler.resetState();
        medium.resetHead();
        markDiskNotReady();
    }

    int readRegister(int register) {
        return switch (register & 0xffff) {
            case 0x4030 -> {
                // Status is captured before the calls below clear the timer IRQ and byte-ready
                // flags, so each of those bits is reported by only one read.
                int status = (timer.irqAsserted() ? STATUS_TIMER_IRQ : 0)
                        | ((control & STATUS_NAMETABLE_ARRANGEMENT) != 0 ? STATUS_NAMETABLE_ARRANGEMENT : 0)
                        | (transfer.crcError() ? STATUS_CRC_ERROR : 0)
                        | (endOfHead ? STATUS_END_OF_HEAD : 0)
                        | (byteReady ? STATUS_BYTE_READY : 0);
                timer.clearIrq();
                clearByteReady();
                yield status;
            }
            case 0x4031 -> {
                // Reading the data byte also drops the pending transfer IRQ through
                // clearByteReady.
                clearByteReady();
                yield dataLatch & 0xff;
            }
            case 0x4032 -> {
                // Acknowledges only the transfer IRQ, so byteReady stays set; this read may also
                // eject or flip the disk through the auto cycler.
                acknowledgeTransferIrq();
                yield readDiskStatusWithAutoCycling();
            }
            case 0x4033 -> readExternalConnector();
            default -> 0;
        };
    }

    /**
     * Returns true when the write is handled. 0x4020, 0x4021 and 0x4023 are always taken; 0x4022
     * and 0x4024..0x4026 are refused while bit 0 of master control is clear, and any other address
     * is refused.
     */
    boolean writeRegister(int register, int value) {
        int data = value & 0xff;
        switch (register & 0xffff) {
            case 0x4020 -> timer.setReloadLow(data);
            case 0x4021 -> timer.setReloadHigh(data);
            case 0x4022 -> {
                if (!diskIoEnabled()) {
                    return false;
                }
                timer.writeControl(data);
            }
            case 0x4023 -> {
                masterControl = data;
                // Clearing the enable bit stops the timer and drops byte-ready and any pending
                // transfer IRQ.
                if (!diskIoEnabled()) {
                    timer.disable();
                    clearByteReady();
                }
            }
            case 0x4024 -> {
                if (!diskIoEnabled()) {
                    return false;
                }
                // Writing a byte to send clears any pending byte-ready flag first.
                clearByteReady();
                dataLatch = data;
            }
            case 0x4025 -> {
                if (!diskIoEnabled()) {
                    return false;
                }
                int oldControl = control;
                control = data;
                acknowledgeTransferIrq();
                // The sequencer gets both the old and new values so it can react to bits that
                // change in this write.
                transfer.updateCrcTransfer(oldControl, control);
                if ((control & TRANSFER_RESET) != 0) {
                    clearByteReady();
                    resetTransferCounter();
                }
            }
            case 0x4026 -> {
                if (!diskIoEnabled()) {
                    return false;
                }
                externalConnectorOutput = data;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    void clockCpuCycle() {
        // Order matters: the transfer is clocked before the ready countdown, so a byte can move no
        // earlier than the cycle after the countdown reaches zero.
        timer.clock(diskIoEnabled());
        clockTransfer();
        clockDiskReady();
        autoDiskCycler.clock();
    }

    boolean isIrqAsserted() {
        return timer.irqAsserted() || transferIrqPending;
    }

    int sideCount() {
        return medium.sideCount();
    }

    int currentSide() {
        return medium.currentSide();
    }

    boolean isDiskInserted() {
        return medium.isDiskInserted();
    }

    void insertSide(int sideIndex) {
        medium.insertSide(sideIndex);
        // Both manual insert paths reset the auto cycler here; the auto-insert path in
        // readDiskStatusWithAutoCycling calls afterDiskInserted without doing so.
        autoDiskCycler.resetState();
        afterDiskInserted();
    }

    void insertNextSide() {
        medium.insertNextSide();
        autoDiskCycler.resetState();
        afterDiskInserted();
    }

    /**
     * A newly inserted side starts with no pending byte, no end-of-head flag and no CRC transfer,
     * and it is not ready for DISK_READY_DELAY_CPU_CYCLES cycles.
     */
    private void afterDiskInserted() {
        clearTransferFlags();
        headReturning = false;
        resetTransferCounter();
        markDiskNotReady();
    }

    /**
     * Unlike autoEjectDisk, this also resets the auto cycler; the ready delay is zeroed.
     */
    void ejectDisk() {
        medium.ejectDisk();
        clearTransferFlags();
        headReturning = false;
        resetTransferCounter();
        readyDelayCounter = 0;
        autoDiskCycler.resetState();
    }

    void replaceDisk(FdsDiskImage diskImage) {
        // ejectDisk runs right after the image swap, so the drive ends with cleared transfer state
        // and no ready delay.
        medium.replaceDisk(diskImage);
        ejectDisk();
    }

    FdsDiskImage diskImage() {
        return medium.diskImage();
    }

    byte[] diskFingerprint() {
        return medium.baseFingerprint();
    }

    void setAutoDiskCyclingEnabled(boolean enabled) {
        autoDiskCycler.setEnabled(enabled);
    }

    byte[] saveDiskData() {
        // Saves the side contents together with the base fingerprint of the loaded image.
        return FdsDiskSaveData.serialize(medium.copySides(), medium.baseFingerprint());
    }

    void loadDiskData(byte[] state) {
        FdsDiskSavePayload save = FdsDiskSaveData.deserialize(state);
        medium.loadSavedSides(save);
    }

    /**
     * Field order here must match loadState exactly; the medium state goes last as a
     * length-prefixed block.
     */
    byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            timer.writeState(out);
            out.writeInt(control);
            out.writeInt(masterControl);
            transfer.writeCounter(out);
            out.writeInt(dataLatch);
            out.writeBoolean(byteReady);
            out.writeBoolean(transferIrqPending);
            out.writeBoolean(endOfHead);
            out.writeBoolean(headReturning);
            transfer.writeCrcState(out);
            out.writeInt(readyDelayCounter);
            out.writeInt(externalConnectorOutput);
            writeBlock(out, medium.saveState());
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo guardar estado FDS", e);
        }
    }

    void loadState(byte[] state) {
        // A null or empty state leaves the drive unchanged.
        if (state == null || state.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            int magic = in.readInt();
            int version = in.readInt();
            // Thrown inside the try, so it reaches the caller wrapped in the generic load
            // exception.
            if (magic != STATE_MAGIC || version < 2 || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado FDS incompatible");
            }
            timer.readState(in);
            control = in.readInt();
            masterControl = in.readInt();
            transfer.readCounter(in);
            dataLatch = in.readInt() & 0xff;
            byteReady = in.readBoolean();
            // Before version 6 the pending IRQ is derived from byteReady and from the control and
            // master values already read above, so this line must follow those reads.
            transferIrqPending = version >= 6 ? in.readBoolean() : byteReady && transferIrqEnabled();
            endOfHead = in.readBoolean();
            // For versions before 5 the short-circuit reads no byte and leaves head return off.
            headReturning = version >= 5 && in.readBoolean();
            transfer.readCrcState(in, version);
            // Negative saved counters are clamped to 0.
            readyDelayCounter = version >= 3 ? Math.max(0, in.readInt()) : 0;
            externalConnectorOutput = version >= 4 ? in.readInt() & 0xff : 0xff;
            medium.loadState(readBlock(in));
            // Reconciles the loaded flags with the medium. No disk clears the head state, a head
            // return whose delay has run out finishes at once, and a head left at the end of a
            // side starts a return.
            if (!medium.hasDisk()) {
                readyDelayCounter = 0;
                headReturning = false;
                endOfHead = false;
            } else if (headReturning) {
                if (readyDelayCounter == 0) {
                    finishHeadReturn();
                }
            } else if (medium.atEndOfSide()) {
                beginHeadReturn();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("No se pudo cargar estado FDS", e);
        }
    }

    private void clockTransfer() {
        // The sequencer returns true only on a cycle in which one byte moves.
        if (!transfer.clock(diskTransferActive(), byteReady, endOfHead)) {
            return;
        }
        if (crcTransferActive()) {
            // During the CRC phase the latch reads as zero, and no medium byte is read or written.
            dataLatch = 0;
            transfer.consumeCrcByte();
        } else if (readMode()) {
            dataLatch = medium.readNextByte();
        } else {
            medium.writeNextByte(dataLatch);
        }
        byteReady = true;
        // Set to false, rather than left as it was, when transfer IRQs are disabled.
        transferIrqPending = transferIrqEnabled();
        // Reaching the end of a side rewinds the head and starts the ready delay; end-of-head
        // stays set until that delay ends.
        if (medium.atEndOfSide()) {
            beginHeadReturn();
        }
    }

    private void clockDiskReady() {
        // Decrements only while positive, and the head return finishes on the cycle the count
        // reaches zero, that is, 1200 cycles after beginHeadReturn.
        if (readyDelayCounter > 0 && --readyDelayCounter == 0 && headReturning) {
            finishHeadReturn();
        }
    }

    private boolean diskIoEnabled() {
        return (masterControl & MASTER_DISK_IO_ENABLE) != 0;
    }

    private boolean diskTransferActive() {
        // Needs disk I/O enabled, the drive ready and the motor-stop bit clear.
        return diskIoEnabled() && diskReady() && (control & MOTOR_STOP) == 0;
    }

    private int readExternalConnector() {
        // Bits 0..6 echo the last 0x4026 write. Bit 7 reads 1 only when that write had bit 7 set
        // and the motor is running, so 0xFF with the motor stopped reads 0x7F.
        int value = externalConnectorOutput & 0x7f;
        if (motorRunning() && (externalConnectorOutput & 0x80) != 0) {
            value |= 0x80;
        }
        return value;
    }

    private boolean motorRunning() {
        return (control & MOTOR_STOP) == 0;
    }

    private boolean diskReady() {
        // Not ready while the ready delay counts down, during a head return, or while the head
        // sits at the end of the side.
        return medium.hasDisk() && readyDelayCounter == 0 && !headReturning && !medium.atEndOfSide();
    }

    private int readDiskStatusWithAutoCycling() {
        int status = diskStatus();
        FdsAutoDiskCycler.Action action = autoDiskCycler.poll(
                status,
                medium.sideCount(),
                medium.hasDisk(),
                diskReady());
        // After an automatic eject the no-disk value 0x47 is returned at once.
        if (action == FdsAutoDiskCycler.Action.EJECT) {
            autoEjectDisk();
            return noDiskStatus();
        }
        if (action == FdsAutoDiskCycler.Action.INSERT_NEXT) {
            medium.insertNextSide();
            afterDiskInserted();
            // After an automatic flip the status is 0x42 (not ready), matching the ready delay
            // that afterDiskInserted starts.
            return DISK_STATUS_NOT_READY | DISK_STATUS_PHYSICAL_READY_LINE;
        }
        return status;
    }

    private int diskStatus() {
        if (!medium.hasDisk()) {
            return noDiskStatus();
        }
        // With a disk present this is 0x40 when ready and 0x42 otherwise.
        return DISK_STATUS_PHYSICAL_READY_LINE
                | (diskReady() ? 0 : DISK_STATUS_NOT_READY);
    }

    /**
     * Same as ejectDisk, except that it keeps the auto cycler's state.
     */
    private void autoEjectDisk() {
        medium.ejectDisk();
        clearTransferFlags();
        headReturning = false;
        resetTransferCounter();
        readyDelayCounter = 0;
    }

    private boolean readMode() {
        return (control & TRANSFER_MODE_READ) != 0;
    }

    private boolean crcTransferActive() {
        return transfer.crcTransferActive();
    }

    private boolean transferIrqEnabled() {
        return diskIoEnabled() && (control & TRANSFER_IRQ_ENABLE) != 0;
    }

    private void resetTransferCounter() {
        transfer.resetCounter();
    }

    private void clearTransferFlags() {
        clearByteReady();
        endOfHead = false;
        transfer.clearCrcTransfer();
    }

    private void clearByteReady() {
        byteReady = false;
        transferIrqPending = false;
    }

    private void acknowledgeTransferIrq() {
        transferIrqPending = false;
    }

    /**
     * Rewinds the head and the transfer counter and starts DISK_READY_DELAY_CPU_CYCLES cycles of
     * not-ready time; endOfHead and headReturning stay true until finishHeadReturn.
     */
    private void beginHeadReturn() {
        endOfHead = true;
        headReturning = true;
        medium.resetHead();
        resetTransferCounter();
        markDiskNotReady();
    }

    private void finishHeadReturn() {
        headReturning = false;
        endOfHead = false;
    }

    private void markDiskNotReady() {
        // With no disk there is no countdown.
        readyDelayCounter = medium.hasDisk() ? DISK_READY_DELAY_CPU_CYCLES : 0;
    }

    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * Reads the length prefix written by writeBlock, then exactly that many bytes; a short stream
     * throws EOFException.
     */
    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private int noDiskStatus() {
        return DISK_STATUS_NO_DISK
                | DISK_STATUS_NOT_READY
                | DISK_STATUS_WRITE_PROTECT
                | DISK_STATUS_PHYSICAL_READY_LINE;
    }
}
