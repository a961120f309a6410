/*
 * Walks the raw block stream of one FDS disk side, finding blocks by their leading type byte and
 * bounding each block by a fixed size, or, for a type 4 data block, by the file size taken from
 * the last type 3 header. A caller either picks a block with checkBlockType and then pulls its
 * bytes one at a time through transferByte, or moves over whole blocks with readFileAmount and
 * skipFiles. Each of these entry points first calls finishActiveBlock, which moves the head past
 * any half-read block. The side index, head, active block bounds and pending file size are the
 * only mutable state, and saveState and loadState serialize exactly these six values.
 */
package core.nes.fds;

import java.nio.ByteBuffer;

/**
 * Cursor interno para leer los bloques crudos de una imagen FDS.
 *
 * <p>El recorrido depende de los tipos y tamanos de bloque conocidos; este cursor mantiene ese
 * estado (lado, posicion, bloque activo y tamano del ultimo header) en una clase propia.</p>
 */
final class FdsRawBlockCursor {
    /**
     * Block type codes as they appear in the first byte of each block.
     */
    private static final int DISK_INFO_BLOCK = 0x01;
    private static final int FILE_AMOUNT_BLOCK = 0x02;
    private static final int FILE_HEADER_BLOCK = 0x03;
    private static final int FILE_DATA_BLOCK = 0x04;
    /**
     * Fixed block lengths, counting the type byte itself; a data block's length depends on the
     * preceding header instead.
     */
    private static final int DISK_INFO_BLOCK_SIZE = 56;
    private static final int FILE_AMOUNT_BLOCK_SIZE = 2;
    private static final int FILE_HEADER_BLOCK_SIZE = 16;

    /**
     * One byte array per disk side, indexed by sideIndex; each array is read but never written
     * here.
     */
    private final byte[][] sides;
    private int sideIndex;
    /**
     * Head position inside the current side; it may equal the side length, meaning the end of the
     * side.
     */
    private int cursor;
    /**
     * The three active-block fields are -1 together when no block is selected; activeBlockEnd is
     * exclusive.
     */
    private int activeBlockStart = -1;
    private int activeBlockEnd = -1;
    private int activeBlockType = -1;
    /**
     * File size read from the most recent file header, used to size the next data block; it starts
     * at 0 after resetHead.
     */
    private int lastHeaderFileSize;

    FdsRawBlockCursor(FdsDiskImage image) {
        if (image == null) {
            throw new IllegalArgumentException("Imagen FDS requerida");
        }
        // The head starts at offset 0 of side 0 with no active block.
        sides = new byte[image.sideCount()][];
        for (int index = 0; index < sides.length; index++) {
            sides[index] = image.side(index);
        }
        resetHead();
    }

    byte[] saveState() {
        // Six big-endian ints of 4 bytes each give the 24 bytes that loadState expects.
        return ByteBuffer.allocate(24)
                .putInt(sideIndex)
                .putInt(cursor)
                .putInt(activeBlockStart)
                .putInt(activeBlockEnd)
                .putInt(activeBlockType)
                .putInt(lastHeaderFileSize)
                .array();
    }

    void loadState(byte[] state) {
        // A missing array throws NullPointerException here, and any length other than 24 is
        // rejected.
        if (state.length != 24) {
            throw new IllegalArgumentException("Cursor FDS incompatible");
        }
        ByteBuffer buffer = ByteBuffer.wrap(state);
        int sidePosition = buffer.getInt();
        int headPosition = buffer.getInt();
        int blockStart = buffer.getInt();
        int blockEnd = buffer.getInt();
        int blockType = buffer.getInt();
        int pendingFileSize = buffer.getInt();
        // The head may equal the side length, which is the same end-of-side position that a
        // finished scan leaves.
        if (sidePosition < 0 || sidePosition >= sides.length || headPosition < 0
                || headPosition > sides[sidePosition].length) {
            throw new IllegalArgumentException("Cursor FDS invalido");
        }
        // The block fields must be -1 or lie within the side, and the pending size must fit in the
        // 16-bit field a header can hold; nothing is assigned until every check passes, so a bad
        // state leaves the cursor unchanged.
        if (blockStart < -1 || blockStart > sides[sidePosition].length || blockEnd < -1
                || blockEnd > sides[sidePosition].length || blockType < -1 || blockType > FILE_DATA_BLOCK
                || pendingFileSize < 0 || pendingFileSize > 0xFFFF) {
            throw new IllegalArgumentException("Cursor FDS invalido");
        }
        sideIndex = sidePosition;
        cursor = headPosition;
        activeBlockStart = blockStart;
        activeBlockEnd = blockEnd;
        activeBlockType = blockType;
        lastHeaderFileSize = pendingFileSize;
    }

    /**
     * An out-of-range side is ignored, and selecting the current side keeps the head where it is;
     * only a real change rewinds to offset 0.
     */
    void selectSide(int requestedSide) {
        if (requestedSide < 0 || requestedSide >= sides.length) {
            return;
        }
        if (sideIndex != requestedSide) {
            sideIndex = requestedSide;
            resetHead();
        }
    }

    void resetHead() {
        cursor = 0;
        activeBlockStart = -1;
        activeBlockEnd = -1;
        activeBlockType = -1;
        lastHeaderFileSize = 0;
    }

    /**
     * Devuelve el contador de archivos del bloque tipo 2.
     *
     * <p>El conteo vive en el primer byte de datos del bloque tipo 2; tras leerlo el cursor queda
     * al final de ese bloque.</p>
     */
    int readFileAmount() {
        // The active block is closed first, so the search starts after it rather than inside it.
        finishActiveBlock();
        if (!seekToBlock(FILE_AMOUNT_BLOCK)) {
            return -1;
        }
        byte[] data = currentSide();
        if (cursor + FILE_AMOUNT_BLOCK_SIZE > data.length) {
            return -1;
        }
        // Offset 0 holds the type byte, so the count sits at offset 1; for example bytes 02 05
        // give 5 and leave the head 2 bytes further on.
        int fileAmount = data[cursor + 1] & 0xFF;
        cursor += FILE_AMOUNT_BLOCK_SIZE;
        clearActiveBlock();
        return fileAmount;
    }

    /**
     * Recorre tipo 3 + tipo 4 el numero de veces pedido, sin exponer la alineacion del volumen.
     * Devuelve false si se agota o inconsistencia antes de completar los saltos solicitados.
     */
    boolean skipFiles(int count) {
        finishActiveBlock();
        // The count is masked to 0-255, so a negative count such as -1 skips up to 255 files.
        for (int file = 0; file < (count & 0xFF); file++) {
            if (!seekToBlock(FILE_HEADER_BLOCK)) {
                return false;
            }
            byte[] data = currentSide();
            // The header and at least the type byte of the following data block must lie inside
            // the side.
            if (cursor + FILE_HEADER_BLOCK_SIZE >= data.length) {
                return false;
            }
            // The little-endian file size sits at header offset 13; for example bytes 00 02 give
            // 512, so the data block spans 513 bytes including its type byte.
            int blockEnd = u16(data, cursor + 13);
            int dataBlockTypeOffset = cursor + FILE_HEADER_BLOCK_SIZE;
            int dataBlockEnd = dataBlockTypeOffset + 1 + blockEnd;
            if (dataBlockTypeOffset >= data.length || (data[dataBlockTypeOffset] & 0xFF) != FILE_DATA_BLOCK
                    || dataBlockEnd > data.length) {
                return false;
            }
            // The size is kept so that a later transfer of a type 4 block gets the same bounds.
            lastHeaderFileSize = blockEnd;
            cursor = dataBlockEnd;
            clearActiveBlock();
        }
        return true;
    }

    /**
     * On success the found block becomes active and the head moves past its type byte, so the
     * first transferByte returns the first payload byte.
     */
    boolean checkBlockType(int blockType) {
        finishActiveBlock();
        int type = blockType & 0xFF;
        if (!seekToBlock(type)) {
            return false;
        }
        int foundBlockStart = cursor;
        int foundBlockEnd = blockEnd(foundBlockStart, type);
        if (foundBlockEnd < 0) {
            return false;
        }
        activeBlockStart = foundBlockStart;
        activeBlockType = type;
        activeBlockEnd = foundBlockEnd;
        cursor++;
        return true;
    }

    /**
     * When no block is active, the block starting at the head is opened from the type byte found
     * there, and that type byte is the first value returned.
     */
    Transfer transferByte(boolean pulse) {
        if (!ensureActiveBlock()) {
            return Transfer.failure();
        }
        if (cursor < 0 || cursor >= activeBlockEnd || cursor >= currentSide().length) {
            return Transfer.failure();
        }
        int transferredByte = currentSide()[cursor++] & 0xFF;
        // moreData is true only on a pulse while bytes of the active block remain after this one;
        // the last byte of a block always reports false.
        boolean bufferEndSignal = pulse && activeBlockEnd > 0 && cursor < activeBlockEnd;
        // Once a header has been transferred in full, its file size is recorded so that the next
        // data block is bounded correctly.
        if (cursor >= activeBlockEnd && activeBlockType == FILE_HEADER_BLOCK) {
            rememberHeaderSize();
        }
        return Transfer.success(transferredByte, bufferEndSignal);
    }

    void finishActiveBlock() {
        // Math.max keeps the head from moving backwards when it is already at or past the block
        // end.
        if (activeBlockEnd > 0) {
            if (activeBlockType == FILE_HEADER_BLOCK) {
                rememberHeaderSize();
            }
            cursor = Math.max(cursor, activeBlockEnd);
        }
        clearActiveBlock();
    }

    private boolean ensureActiveBlock() {
        // An unfinished active block is kept as it is; otherwise a new one is opened at the head.
        if (activeBlockEnd > 0 && cursor < activeBlockEnd) {
            return true;
        }
        clearActiveBlock();
        byte[] data = currentSide();
        if (cursor < 0 || cursor >= data.length) {
            return false;
        }
        int type = data[cursor] & 0xFF;
        int rawBlockEnd = blockEnd(cursor, type);
        if (rawBlockEnd < 0) {
            return false;
        }
        activeBlockStart = cursor;
        activeBlockType = type;
        activeBlockEnd = rawBlockEnd;
        return true;
    }

    /**
     * The search only moves forward from the head; an unknown type or a block that would overrun
     * the side is passed over during the scan.
     */
    private boolean seekToBlock(int blockType) {
        byte[] data = currentSide();
        int type = blockType & 0xFF;
        int localCursor = cursor;
        if (localCursor >= 0 && localCursor < data.length && (data[localCursor] & 0xFF) == type) {
            return true;
        }
        for (int cursor2 = Math.max(0, localCursor); cursor2 < data.length; cursor2++) {
            if ((data[cursor2] & 0xFF) == type && blockEnd(cursor2, type) >= 0) {
                cursor = cursor2;
                return true;
            }
        }
        return false;
    }

    /**
     * The returned end is exclusive and includes the type byte; -1 means the type is unknown or
     * the block would run past the side end.
     */
    private int blockEnd(int start, int blockType) {
        byte[] data = currentSide();
        int end = switch (blockType & 0xFF) {
            case DISK_INFO_BLOCK -> start + DISK_INFO_BLOCK_SIZE;
            case FILE_AMOUNT_BLOCK -> start + FILE_AMOUNT_BLOCK_SIZE;
            case FILE_HEADER_BLOCK -> start + FILE_HEADER_BLOCK_SIZE;
            case FILE_DATA_BLOCK -> dataBlockEnd(start);
            default -> -1;
        };
        return end <= data.length ? end : -1;
    }

    /**
     * El limite del bloque de datos sale del tamano del ultimo header. Si despues del payload no
     * sigue un header (tipo 3) y quedan bytes no nulos, el limite se extiende hasta el ultimo byte
     * no nulo del lado.
     */
    private int dataBlockEnd(int start) {
        byte[] data = currentSide();
        // For example, a start of 1000 with a pending size of 256 gives an end of 1257: 1 type
        // byte plus 256 payload bytes.
        int end = start + 1 + lastHeaderFileSize;
        if (end < 0 || end > data.length) {
            return -1;
        }
        // The plain end is kept when the side ends there, when a header follows directly, or when
        // only zero bytes remain after it.
        if (end >= data.length || (data[end] & 0xFF) == FILE_HEADER_BLOCK || !hasNonZero(data, end)) {
            return end;
        }
        return trailingDataEnd(data, end);
    }

    private static boolean hasNonZero(byte[] data, int start) {
        for (int index = Math.max(0, start); index < data.length; index++) {
            if (data[index] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The scan runs backwards from the side end to the last non-zero byte at or after start; start
     * is returned if none is found.
     */
    private static int trailingDataEnd(byte[] data, int start) {
        int end = start;
        for (int index = data.length - 1; index >= Math.max(0, start); index--) {
            if (data[index] != 0) {
                end = index + 1;
                break;
            }
        }
        return end;
    }

    private void rememberHeaderSize() {
        // Nothing is read when no block start is known or the 16 header bytes do not fit in the
        // side, so the previous size stays.
        if (activeBlockStart < 0 || activeBlockStart + FILE_HEADER_BLOCK_SIZE > currentSide().length) {
            return;
        }
        lastHeaderFileSize = u16(currentSide(), activeBlockStart + 13);
    }

    private void clearActiveBlock() {
        activeBlockStart = -1;
        activeBlockEnd = -1;
        activeBlockType = -1;
    }

    private byte[] currentSide() {
        return sides[sideIndex];
    }

    /**
     * Little-endian: the byte at offset is the low byte and the next byte is the high byte.
     */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Immutable result of one transferByte call; a failure always carries value 0 and moreData
     * false.
     */
    static final class Transfer {
        private final boolean valid;
        private final int value;
        private final boolean moreData;

        private Transfer(boolean valid, int value, boolean moreData) {
            this.valid = valid;
            // The value is masked to 0-255 whatever int the caller passes.
            this.value = value & 0xFF;
            this.moreData = moreData;
        }

        static Transfer success(int value, boolean moreData) {
            return new Transfer(true, value, moreData);
        }

        static Transfer failure() {
            return new Transfer(false, 0, false);
        }

        boolean valid() {
            return valid;
        }

        int value() {
            return value;
        }

        boolean moreData() {
            return moreData;
        }
    }
}
