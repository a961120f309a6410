/*
 * Parses one disk side's raw bytes into a catalog. It checks the disk-info block at offset 0 and
 * the file-amount block right after it, then walks header/data block pairs starting at offset 58.
 * Files are read up to the declared count first, and any further complete pairs are then read as
 * undeclared entries. The number of non-zero bytes left after the last parsed file is stored in
 * the catalog. Any malformed block stops parsing with an IllegalArgumentException.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.List;

final class FdsDiskBlockParser {
    /**
     * Byte sizes of the fixed-length blocks; the disk-info and file-amount sizes put the first
     * file header at offset 56 + 2 = 58.
     */
    private static final int DISK_INFO_BLOCK_SIZE = 56;
    private static final int FILE_AMOUNT_BLOCK_SIZE = 2;
    private static final int FILE_HEADER_BLOCK_SIZE = 16;

    private FdsDiskBlockParser() {
    }

    /**
     * Requires exactly 65500 bytes; a null side or one of any other length fails before any block
     * is read.
     */
    static FdsDiskSideCatalog parseSide(int sideIndex, byte[] side) {
        if (side == null || side.length != 65500) {
            throw new IllegalArgumentException("Lado FDS invalido: " + sideIndex);
        }
        requireBlockCode(side, 0, 0x01, "disk-info", sideIndex);
        FdsDiskId diskId = FdsDiskId.fromDiskInfo(side, 0);
        // Byte 0x19 of the disk-info block, kept as an unsigned value for the catalog.
        int bootReadFileCode = side[0x19] & 0xff;

        requireBlockCode(side, DISK_INFO_BLOCK_SIZE, 0x02, "file-amount", sideIndex);
        // The file count is the unsigned byte after the file-amount block code, so it ranges from
        // 0 to 255.
        int declaredFileCount = side[DISK_INFO_BLOCK_SIZE + 1] & 0xff;
        int offset = DISK_INFO_BLOCK_SIZE + FILE_AMOUNT_BLOCK_SIZE;
        List<FdsDiskFileEntry> files = new ArrayList<>();

        int sequenceIndex = 0;
        // Stops early, without error, once every byte from offset onward is zero. If non-zero
        // bytes remain but do not form a complete pair, parseFile is still called and throws on
        // the bad block.
        while (sequenceIndex < declaredFileCount && (hasCompleteFilePair(side, offset)
                || countNonZero(side, offset) != 0)) {
            offset = parseFile(sideIndex, side, offset, sequenceIndex, true, files);
            sequenceIndex++;
        }
        // Files beyond the declared count that still form a complete header/data pair.
        while (hasCompleteFilePair(side, offset)) {
            offset = parseFile(sideIndex, side, offset, sequenceIndex, false, files);
            sequenceIndex++;
        }
        // The trailing count starts at the end of the last parsed file, so bytes of an incomplete
        // trailing pair are counted here rather than parsed.
        return new FdsDiskSideCatalog(
                sideIndex,
                bootReadFileCode,
                diskId,
                declaredFileCount,
                files,
                countNonZero(side, offset));
    }

    /**
     * Reads one 16-byte header and the data block that must follow it, appends an entry and
     * returns the offset just past the data. The header holds the block code, file number, file
     * id, an 8-byte name, a little-endian load address at +11, the size at +13 and the type at
     * +15. Example: a header at 58 with size 0x0100 has its data code at 74 and data at 75..330,
     * and the method returns 331.
     */
    private static int parseFile(
            int sideIndex,
            byte[] side,
            int offset,
            int sequenceIndex,
            boolean declared,
            List<FdsDiskFileEntry> files) {
        requireBlockCode(side, offset, 0x03, "file-header", sideIndex);
        int dataBlockOffset = offset + FILE_HEADER_BLOCK_SIZE;
        // Guards the read of the data block code, which sits right after the header.
        if (dataBlockOffset >= side.length) {
            throw new IllegalArgumentException("Cabecera de archivo FDS truncada en lado " + sideIndex);
        }
        int fileNumber = side[offset + 1] & 0xff;
        int fileId = side[offset + 2] & 0xff;
        String name = decodeName(side, offset + 3, 8);
        int loadAddress = u16(side, offset + 11);
        int size = u16(side, offset + 13);
        int type = side[offset + 15] & 0xff;
        requireBlockCode(side, dataBlockOffset, 0x04, "file-data", sideIndex);
        // Skips the one-byte data block code.
        int dataOffset = offset + FILE_HEADER_BLOCK_SIZE + 1;
        int dataEnd = dataOffset + size;
        if (dataEnd > side.length) {
            throw new IllegalArgumentException("Datos de archivo FDS truncados en lado "
                    + sideIndex + ": " + name);
        }
        byte[] data = new byte[size];
        System.arraycopy(side, dataOffset, data, 0, size);
        files.add(new FdsDiskFileEntry(
                sequenceIndex,
                declared,
                fileNumber,
                fileId,
                name,
                loadAddress,
                size,
                type,
                data));
        return dataEnd;
    }

    /**
     * Tests without throwing whether offset starts a header, a data block code and enough room for
     * the declared size. The first check also keeps the size bytes at +13 and +14 and the data
     * code at +16 inside the array.
     */
    private static boolean hasCompleteFilePair(byte[] side, int offset) {
        if (offset < 0 || offset + FILE_HEADER_BLOCK_SIZE >= side.length) {
            return false;
        }
        if ((side[offset] & 0xff) != 0x03) {
            return false;
        }
        int size = u16(side, offset + 13);
        int dataBlockOffset = offset + FILE_HEADER_BLOCK_SIZE;
        return (side[dataBlockOffset] & 0xff) == 0x04
                && dataBlockOffset + 1 + size <= side.length;
    }

    private static void requireBlockCode(byte[] side, int offset, int expectedCode, String name, int sideIndex) {
        if (offset < 0 || offset >= side.length || (side[offset] & 0xff) != expectedCode) {
            // An out-of-range offset is reported as -1, which hex prints as EOF.
            int actual = offset >= 0 && offset < side.length ? side[offset] & 0xff : -1;
            throw new IllegalArgumentException("Bloque FDS " + name + " invalido en lado "
                    + sideIndex + ": esperado " + hex(expectedCode) + " actual " + hex(actual));
        }
    }

    /**
     * Keeps printable ASCII 0x20..0x7E, drops zero bytes and turns any other byte into '.', then
     * trims surrounding spaces; bytes 41 42 00 20 give "AB".
     */
    private static String decodeName(byte[] side, int offset, int length) {
        StringBuilder name = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int ch = side[offset + i] & 0xff;
            if (ch >= 0x20 && ch <= 0x7e) {
                name.append((char) ch);
            } else if (ch != 0) {
                name.append('.');
            }
        }
        return name.toString().trim();
    }

    /**
     * Little-endian: bytes 0x00, 0x60 give 0x6000.
     */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * A negative start is clamped to 0, and a start at or past the end yields 0.
     */
    private static int countNonZero(byte[] data, int start) {
        int count = 0;
        for (int i = Math.max(0, start); i < data.length; i++) {
            if (data[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private static String hex(int value) {
        if (value < 0) {
            return "EOF";
        }
        return String.format("$%02X", value & 0xff);
    }
}
