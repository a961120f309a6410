/*
 * Decodes an uncompressed VCDIFF delta against a source ROM, appending each target window to the
 * output in order. decode validates the file header and skips any application header, then
 * decodeWindow parses one window: its source segment, taken from the ROM or from output already
 * written, the three sections read into Cursor buffers, and the instruction stream interpreted
 * through the default code table with an AddressCache for COPY addresses. Each window is built
 * fully in memory and checked against its Adler-32 checksum before it is written. Size limits are
 * enforced before any allocation.
 */
package com.pelririo.nelkano.rompatch;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Adler32;

final class VcdiffDecoder {
    /**
     * Instruction types as stored in code table entries; type 0 means the slot holds no
     * instruction.
     */
    private static final int RUN = 1;
    private static final int ADD = 2;
    private static final int COPY = 3;
    /**
     * Largest target window accepted, 32 MiB, since each window is allocated as one byte array.
     */
    private static final int MAX_WINDOW = 32 * 1024 * 1024;
    /**
     * Built once at class load and indexed by the unsigned instruction byte.
     */
    private static final int[][] TABLE = defaultTable();

    void decode(
            RandomAccessFile source,
            RandomAccessFile patch,
            RandomAccessFile out,
            RomPatchService.Monitor monitor) throws IOException {
        try {
            byte[] magic = new byte[4];
            patch.readFully(magic);
            if (!PatchFormat.isVcdiff(magic)) {
                throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT,
                        "Expected xdelta/VCDIFF");
            }
            int header = patch.readUnsignedByte();
            // Only the low three header bits are defined here; any higher bit makes the header
            // malformed.
            if ((header & ~0x07) != 0) throw invalid("Invalid header flags");
            // Secondary compression and custom code tables are not supported.
            if ((header & 0x03) != 0) {
                throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT,
                        "Secondary compression or custom code table");
            }
            if ((header & 0x04) != 0) {
                long headerLength = readInteger(patch);
                // The application header is capped at 1 MiB and must fit in the remaining patch
                // before seeking over it, since a seek past the end would not itself detect
                // truncation.
                if (headerLength > 1 << 20) throw limit("Application header too large");
                if (headerLength > patch.length() - patch.getFilePointer()) {
                    throw invalid("Truncated header");
                }
                patch.seek(patch.getFilePointer() + headerLength);
            }

            int windows = 0;
            // Each decodeWindow call consumes exactly one window, and windows are read until the
            // patch is exhausted; a header followed by no windows is rejected as empty.
            while (patch.getFilePointer() < patch.length()) {
                RomPatchService.checkCancelled(monitor);
                decodeWindow(source, patch, out, monitor);
                monitor.onProgress(out.length());
                windows++;
            }
            if (windows == 0 || out.length() == 0) throw invalid("Empty patch");
        } catch (EOFException e) {
            throw invalid("Truncated patch");
        }
    }

    private void decodeWindow(
            RandomAccessFile source,
            RandomAccessFile patch,
            RandomAccessFile out,
            RomPatchService.Monitor monitor) throws IOException {
        int indicator = patch.readUnsignedByte();
        // Bit 0x01 selects the ROM and 0x02 the output already written as the copy source; both
        // together is malformed, as is any bit above 0x04.
        if ((indicator & ~0x07) != 0 || (indicator & 0x03) == 0x03) {
            throw invalid("Invalid window flags");
        }
        // Only windows carrying a checksum are accepted, because the checksum is how each decoded
        // window is verified against the source ROM.
        if ((indicator & 0x04) == 0) {
            throw new PatchException(PatchException.Reason.UNVERIFIABLE_PATCH,
                    "Window has no checksum");
        }
        // Windows are appended, so each new window starts at the current output end.
        long targetStart = out.length();
        RandomAccessFile sourceFile = (indicator & 0x02) != 0 ? out : source;
        long sourceLength;
        long sourcePosition;
        int segmentLength;
        if ((indicator & 0x03) != 0) {
            sourceLength = readInteger(patch);
            sourcePosition = readInteger(patch);
            // Capping sourceLength at MAX_ROM_BYTES also keeps the int cast on the next line in
            // range.
            if (sourceLength > RomPatchService.MAX_ROM_BYTES) throw limit("Source window too large");
            segmentLength = (int) sourceLength;
            // Compare without adding the two declared values, which could overflow.
            if (sourcePosition > sourceFile.length()
                    || segmentLength > sourceFile.length() - sourcePosition) {
                throw new PatchException(PatchException.Reason.SOURCE_MISMATCH,
                        "Source window outside ROM");
            }
        } else {
            sourceLength = 0;
            sourcePosition = 0;
            segmentLength = 0;
        }
        // deltaLength must fit in the rest of the patch and later must equal exactly the remaining
        // header fields plus the three sections, counted from deltaStart.
        long deltaLength = readInteger(patch);
        long deltaStart = patch.getFilePointer();
        if (deltaLength > patch.length() - deltaStart) throw invalid("Truncated window");
        // readInteger yields at most 63 bits, so values are never negative and bounded needs only
        // the upper check.
        int targetLength = bounded(readInteger(patch), MAX_WINDOW);
        if (targetLength == 0) throw invalid("Empty window");
        // int plus long is evaluated as long, so this sum cannot overflow.
        if (targetLength + targetStart > RomPatchService.MAX_ROM_BYTES) {
            throw limit("Output too large");
        }
        // The delta indicator byte must be zero, so windows with compressed data, instruction or
        // address sections are rejected.
        if (patch.readUnsignedByte() != 0) {
            throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT,
                    "Compressed sections");
        }
        int addLength = bounded(readInteger(patch), 64 * 1024 * 1024);
        int instructionLength = bounded(readInteger(patch), 64 * 1024 * 1024);
        int addressLength = bounded(readInteger(patch), 64 * 1024 * 1024);
        // The checksum is read big-endian and masked to an unsigned value so it compares directly
        // with Adler32.getValue.
        long expectedChecksum = patch.readInt() & 0xffff_ffffL;
        // Summed in long because three sections of up to 64 MiB each could exceed int range.
        long sectionLength = addLength + (long) instructionLength + addressLength;
        if (sectionLength > 64L * 1024 * 1024) throw limit("Sections too large");
        // Example: if the fields after deltaStart take 9 bytes and the sections total 100,
        // deltaLength must be exactly 109.
        if (patch.getFilePointer() - deltaStart + sectionLength != deltaLength) {
            throw invalid("Inconsistent window length");
        }
        Cursor data = readSection(patch, addLength);
        Cursor instructions = readSection(patch, instructionLength);
        Cursor addresses = readSection(patch, addressLength);

        byte[] window = new byte[targetLength];
        int targetPosition = 0;
        // A fresh cache per window, so cached addresses never carry over from one window to the
        // next.
        AddressCache cache = new AddressCache();
        while (instructions.remaining() != 0) {
            RomPatchService.checkCancelled(monitor);
            // Each code holds up to two instructions as {type, size, mode}.
            int[] code = TABLE[instructions.read()];
            for (int slot = 0; slot < 6; slot += 3) {
                int type = code[slot];
                // A zero type marks an empty second slot, as in codes that hold a single
                // instruction.
                if (type == 0) continue;
                int size = code[slot + 1];
                // A table size of zero means the size follows in the instruction section as a
                // variable-length integer, limited to the window length.
                if (size == 0) size = bounded(instructions.integer(), targetLength);
                if (size <= 0 || size > targetLength - targetPosition) {
                    throw invalid("Instruction exceeds window");
                }
                if (type == ADD) {
                    data.copyTo(window, targetPosition, size);
                } else if (type == RUN) {
                    // RUN repeats a single byte taken from the data section.
                    Arrays.fill(window, targetPosition, targetPosition + size, (byte) data.read());
                } else {
                    // COPY addresses span the source segment followed by the target bytes produced
                    // so far, and here is the first address not yet available: with a 1,000-byte
                    // segment and 50 bytes written, addresses 0 to 1,049 are valid.
                    long here = sourceLength + targetPosition;
                    long address = cache.decode(code[slot + 2], here, addresses);
                    if (address < 0 || address >= here) throw invalid("Invalid COPY address");
                    int copied = 0;
                    // The part of the copy inside the source segment is read from sourceFile at
                    // sourcePosition plus the address in 64 KiB reads; the rest comes from the
                    // window itself.
                    if (address < sourceLength) {
                        int sourceRun = (int) Math.min(size, sourceLength - address);
                        sourceFile.seek(sourcePosition + address);
                        while (copied < sourceRun) {
                            RomPatchService.checkCancelled(monitor);
                            int read = Math.min(65_536, sourceRun - copied);
                            sourceFile.readFully(window, targetPosition + copied, read);
                            copied += read;
                        }
                    }
                    while (copied < size) {
                        RomPatchService.checkCancelled(monitor);
                        // Target copies may overlap their destination, and copying at most
                        // distance bytes per step repeats the pattern: with relative 10 and
                        // destination 12, distance is 2, so a 6-byte copy runs in three 2-byte
                        // steps that repeat the two bytes at 10.
                        int relative = (int) (address + copied - sourceLength);
                        int destination = targetPosition + copied;
                        int distance = destination - relative;
                        if (relative < 0 || distance <= 0) throw invalid("Forward COPY reference");
                        int run = Math.min(size - copied, Math.min(distance, 65_536));
                        System.arraycopy(window, relative, window, destination, run);
                        copied += run;
                    }
                }
                targetPosition += size;
            }
        }
        // The window must be exactly filled and both the data and address sections fully consumed,
        // or the window is malformed.
        if (targetPosition != targetLength || data.remaining() != 0 || addresses.remaining() != 0) {
            throw invalid("Incomplete or trailing instruction data");
        }
        Adler32 checksum = new Adler32();
        checksum.update(window);
        // A mismatch is reported as SOURCE_MISMATCH, since a different ROM and a damaged patch
        // both show up here.
        if (checksum.getValue() != expectedChecksum) {
            throw new PatchException(PatchException.Reason.SOURCE_MISMATCH,
                    "Output checksum mismatch: wrong ROM or damaged patch");
        }
        RomPatchService.checkCancelled(monitor);
        // Written only after verification, so a failed window leaves earlier windows intact and
        // adds nothing of its own.
        out.seek(targetStart);
        out.write(window);
    }

    private static Cursor readSection(RandomAccessFile file, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.readFully(bytes);
        return new Cursor(bytes);
    }

    /**
     * Reads a big-endian base-128 integer, 7 bits per byte with the high bit as continuation: 0x81
     * 0x00 gives 128. Nine bytes carry at most 63 bits, so the result stays non-negative; an
     * integer needing more bytes is rejected.
     */
    private static long readInteger(RandomAccessFile file) throws IOException {
        long result = 0;
        for (int i = 0; i < 9; i++) {
            int value = file.readUnsignedByte();
            result = (result << 7) | (value & 0x7f);
            if ((value & 0x80) == 0) return result;
        }
        throw invalid("Integer overflow");
    }

    private static int bounded(long value, int maximum) throws PatchException {
        if (value > maximum) throw limit("Declared length exceeds limit");
        return (int) value;
    }

    private static PatchException invalid(String message) {
        return new PatchException(PatchException.Reason.INVALID_PATCH, message);
    }

    private static PatchException limit(String message) {
        return new PatchException(PatchException.Reason.LIMIT_EXCEEDED, message);
    }

    // Builds the 256-entry VCDIFF default code table.
    private static int[][] defaultTable() {
        int[][] table = new int[256][6];
        int index = 0;
        // Entries are 1 RUN, 18 ADD sizes 0 to 17, 9 modes times 16 COPY sizes (144), 6 modes
        // times 4 times 3 ADD-then-COPY pairs (72), 3 modes times 4 (12) and 9 COPY-then-ADD
        // pairs, totalling 256.
        table[index++] = new int[]{RUN, 0, 0, 0, 0, 0};
        for (int size = 0; size <= 17; size++) table[index++] = new int[]{ADD, size, 0, 0, 0, 0};
        for (int mode = 0; mode < 9; mode++) {
            table[index++] = new int[]{COPY, 0, mode, 0, 0, 0};
            for (int size = 4; size <= 18; size++) {
                table[index++] = new int[]{COPY, size, mode, 0, 0, 0};
            }
        }
        for (int mode = 0; mode < 6; mode++) {
            for (int add = 1; add <= 4; add++) {
                for (int copy = 4; copy <= 6; copy++) {
                    table[index++] = new int[]{ADD, add, 0, COPY, copy, mode};
                }
            }
        }
        for (int mode = 6; mode < 9; mode++) {
            for (int add = 1; add <= 4; add++) {
                table[index++] = new int[]{ADD, add, 0, COPY, 4, mode};
            }
        }
        for (int mode = 0; mode < 9; mode++) {
            table[index++] = new int[]{COPY, 4, mode, ADD, 1, 0};
        }
        if (index != 256) throw new AssertionError("VCDIFF table size");
        return table;
    }

    /**
     * Sequential reader over one section held in memory; every read checks the remaining length,
     * so overrunning a section is INVALID_PATCH rather than an array index error.
     */
    private static final class Cursor {
        final byte[] bytes;
        int position;

        Cursor(byte[] bytes) { this.bytes = bytes; }

        int remaining() { return bytes.length - position; }

        int read() throws PatchException {
            if (remaining() == 0) throw invalid("Truncated section");
            return bytes[position++] & 0xff;
        }

        /**
         * Same encoding and 9-byte limit as readInteger, read from the in-memory section.
         */
        long integer() throws PatchException {
            long result = 0;
            for (int i = 0; i < 9; i++) {
                int value = read();
                result = (result << 7) | (value & 0x7f);
                if ((value & 0x80) == 0) return result;
            }
            throw invalid("Integer overflow");
        }

        void copyTo(byte[] destination, int offset, int length) throws PatchException {
            if (length > remaining()) throw invalid("Truncated ADD data");
            System.arraycopy(bytes, position, destination, offset, length);
            position += length;
        }
    }

    /**
     * Mode 0 is an absolute address, 1 an offset back from here, 2 to 5 an offset added to one of
     * four recent addresses, and 6 to 8 a one-byte index into three 256-slot blocks of addresses
     * stored by address modulo 768. Every decoded address updates both caches.
     */
    private static final class AddressCache {
        final long[] near = new long[4];
        final long[] same = new long[768];
        int nextNear;

        long decode(int mode, long here, Cursor addresses) throws PatchException {
            long address;
            if (mode == 0) {
                address = addresses.integer();
            } else if (mode == 1) {
                address = here - addresses.integer();
            } else if (mode < 6) {
                long offset = addresses.integer();
                long base = near[mode - 2];
                // Rejects a sum that would wrap past Long.MAX_VALUE into a negative address.
                if (offset > Long.MAX_VALUE - base) throw invalid("Address overflow");
                address = base + offset;
            } else {
                address = same[(mode - 6) * 256 + addresses.read()];
            }
            if (address < 0 || address >= here) throw invalid("Address outside available data");
            near[nextNear] = address;
            // near works as a ring, so each decoded address replaces the oldest of the four
            // entries.
            nextNear = (nextNear + 1) % near.length;
            // Example: address 1,000 is stored in same[232], since 1,000 mod 768 is 232.
            same[(int) (address % same.length)] = address;
            return address;
        }
    }
}
