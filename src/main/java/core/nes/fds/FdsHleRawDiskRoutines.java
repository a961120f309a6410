/*
 * Answers BIOS raw disk calls in Java by entry address, driving an FdsRawBlockCursor over the disk
 * image. handles() tells whether an address is served. handle() runs the matching cursor step and
 * returns new A, Y and status register values with a fixed 64-cycle cost, or an unhandled Result
 * for other addresses. The cursor position can be saved, restored and moved to another side
 * between calls.
 */
package core.nes.fds;

public final class FdsHleRawDiskRoutines {
    /**
     * These twelve addresses are the ones that FdsHleDiskAccessRoutines and
     * FdsHleDiskTransferRoutines overwrite with an RTS.
     */
    public static final int GET_NUM_FILES = 0xE484;
    public static final int SKIP_FILES = 0xE4DA;
    public static final int SKIP_FILES_INTERNAL = 0xE4DC;
    public static final int WAIT_FOR_DRIVE_READY = 0xE64D;
    public static final int STOP_MOTOR = 0xE685;
    public static final int CHECK_BLOCK_TYPE = 0xE68F;
    public static final int START_XFER = 0xE6E3;
    public static final int END_OF_BLOCK_READ = 0xE706;
    public static final int XFER_DONE = 0xE778;
    public static final int XFER_FIRST_BYTE = 0xE794;
    public static final int XFER_BYTE = 0xE7A3;
    public static final int XFER_BYTE_WITH_MORE_FLAG = 0xE7A7;

    private static final int ERROR_DISK = 0x40;
    private static final int ERROR_NONE = 0x00;

    private final FdsRawBlockCursor cursor;

    public FdsHleRawDiskRoutines(FdsDiskImage image) {
        cursor = new FdsRawBlockCursor(image);
    }

    public byte[] saveState() {
        return cursor.saveState();
    }

    public void loadState(byte[] state) {
        cursor.loadState(state);
    }

    public void selectSide(int sideIndex) {
        cursor.selectSide(sideIndex);
    }

    /**
     * Y comes back unchanged in every result. The accumulator is only read as the argument to
     * skipFiles and checkBlockType.
     */
    public Result handle(int address, int accumulator, int y, int status) {
        switch (address & 0xFFFF) {
            case GET_NUM_FILES:
                return readFileAmount(y, status);
            case SKIP_FILES:
            case SKIP_FILES_INTERNAL:
                return skipFiles(accumulator, y, status);
            case WAIT_FOR_DRIVE_READY:
            case STOP_MOTOR:
            case XFER_DONE:
                return success(ERROR_NONE, y, status);
            case CHECK_BLOCK_TYPE:
                return checkBlockType(accumulator, y, status);
            case START_XFER:
                cursor.resetHead();
                return success(ERROR_NONE, y, status);
            case END_OF_BLOCK_READ:
                cursor.finishActiveBlock();
                return success(ERROR_NONE, y, status);
            case XFER_FIRST_BYTE:
            case XFER_BYTE:
                return transferByte(y, status, false);
            case XFER_BYTE_WITH_MORE_FLAG:
                return transferByte(y, status, true);
            default:
                return Result.unhandled();
        }
    }

    /**
     * Must list the same addresses as the switch in handle; an address accepted here but missing
     * there would come back unhandled.
     */
    public boolean handles(int address) {
        switch (address & 0xFFFF) {
            case GET_NUM_FILES:
            case SKIP_FILES:
            case SKIP_FILES_INTERNAL:
            case WAIT_FOR_DRIVE_READY:
            case STOP_MOTOR:
            case CHECK_BLOCK_TYPE:
            case START_XFER:
            case END_OF_BLOCK_READ:
            case XFER_DONE:
            case XFER_FIRST_BYTE:
            case XFER_BYTE:
            case XFER_BYTE_WITH_MORE_FLAG:
                return true;
            default:
                return false;
        }
    }

    /**
     * A negative count from the cursor is a disk error. Otherwise the count itself is returned in
     * A, so 5 gives A = $05 with Z and N clear.
     */
    private Result readFileAmount(int y, int status) {
        int files = cursor.readFileAmount();
        if (files < 0) {
            return failure(y, status);
        }
        return success(files, y, status);
    }

    private Result skipFiles(int accumulator, int y, int status) {
        return cursor.skipFiles(accumulator) ? success(ERROR_NONE, y, status) : failure(y, status);
    }

    private Result checkBlockType(int accumulator, int y, int status) {
        return cursor.checkBlockType(accumulator) ? success(ERROR_NONE, y, status) : failure(y, status);
    }

    /**
     * The byte read becomes A, and the cursor's moreData answer is reported in the carry bit.
     */
    private Result transferByte(int y, int status, boolean moreValuesRequested) {
        FdsRawBlockCursor.Transfer transfer = cursor.transferByte(moreValuesRequested);
        if (!transfer.valid()) {
            return failure(y, status);
        }
        int accumulator = transfer.value();
        return new Result(true, accumulator, y, updateStatus(status, accumulator, transfer.moreData()), 64);
    }

    private static Result success(int accumulator, int y, int status) {
        return new Result(true, accumulator, y, updateStatus(status, accumulator, false), 64);
    }

    /**
     * Failures still count as handled: A becomes $40 with carry set and Z and N clear.
     */
    private static Result failure(int y, int status) {
        return new Result(true, ERROR_DISK, y, updateStatus(status, ERROR_DISK, true), 64);
    }

    /**
     * Forces bit 5 on and clears N, Z and C. It then sets C on request, Z when A is 0 and N when A
     * has bit 7 set, keeping all other bits. For example, status $24 with A = $80 and more
     * requested goes $24, then $25, then $A5.
     */
    private static int updateStatus(int status, int accumulator, boolean moreValuesRequested) {
        accumulator &= 0xFF;
        int result = status | 0x20;
        result &= ~(0x80 | 0x02 | 0x01);
        if (moreValuesRequested) {
            result |= 0x01;
        }
        if (accumulator == 0x00) {
            result |= 0x02;
        }
        if ((accumulator & 0x80) != 0) {
            result |= 0x80;
        }
        return result & 0xFF;
    }

    /**
     * Register values are stored as bytes; unhandled() gives handled false with every field 0.
     */
    public static final class Result {
        private final boolean handled;
        private final int a;
        private final int y;
        private final int status;
        private final int cycles;

        private Result(boolean handled, int a, int y, int status, int cycles) {
            this.handled = handled;
            this.a = a & 0xFF;
            this.y = y & 0xFF;
            this.status = status & 0xFF;
            this.cycles = cycles;
        }

        private static Result unhandled() {
            return new Result(false, 0, 0, 0, 0);
        }

        public boolean handled() {
            return handled;
        }

        public int a() {
            return a;
        }

        public int y() {
            return y;
        }

        public int status() {
            return status;
        }

        public int cycles() {
            return cycles;
        }
    }
}
