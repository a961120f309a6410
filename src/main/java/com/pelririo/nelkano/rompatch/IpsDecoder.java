/*
 * Applies an IPS patch by copying the whole source ROM into the output and then overwriting it
 * record by record until the EOF marker. Each record is a 24-bit offset and a 16-bit size followed
 * by that many bytes, or, for size zero, by a 16-bit run length and one fill byte. A running byte
 * count caps the total at MAX_ROM_BYTES. Cancellation is polled per chunk and per record, and any
 * EOFException becomes INVALID_PATCH.
 */
package com.pelririo.nelkano.rompatch;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

final class IpsDecoder {
    void decode(
            RandomAccessFile rom,
            RandomAccessFile patch,
            RandomAccessFile out,
            RomPatchService.Monitor monitor) throws IOException {
        try {
            // A patch shorter than five bytes makes readFully throw EOFException, which ends up as
            // the truncated-patch error below.
            byte[] signature = new byte[5];
            patch.readFully(signature);
            if (!PatchFormat.isIps(signature)) {
                throw invalid("Expected IPS signature");
            }

            // One 64 KiB buffer serves both the ROM copy and every record, since record sizes are
            // unsigned 16-bit values of at most 65,535.
            byte[] buf = new byte[65_536];
            int read;
            while ((read = rom.read(buf)) != -1) {
                RomPatchService.checkCancelled(monitor);
                out.write(buf, 0, read);
                monitor.onProgress(out.length());
            }

            // The budget starts at the source length, so the copied ROM counts toward
            // MAX_ROM_BYTES.
            long written = rom.length();

            while (true) {
                RomPatchService.checkCancelled(monitor);
                int offset = read24(patch);
                // "EOF" marker, optionally followed by a 24-bit truncation length.
                if (offset == 0x454F46) {
                    // Exactly three trailing bytes are a truncation length: a 1,048,576-byte
                    // output with length 524,288 is cut to 524,288, while a length above the
                    // current size leaves the file unchanged.
                    long extra = patch.length() - patch.getFilePointer();
                    if (extra == 3) {
                        int truncate = read24(patch);
                        if (out.length() > truncate) out.setLength(truncate);
                    } else if (extra != 0) {
                        throw invalid("Unexpected bytes after IPS EOF");
                    }
                    if (out.length() == 0) throw invalid("Empty patched ROM");
                    RomPatchService.checkCancelled(monitor);
                    return;
                }
                int size = patch.readUnsignedShort();
                if (size == 0) {
                    size = patch.readUnsignedShort();
                    if (size == 0) throw invalid("Empty IPS run");
                    Arrays.fill(buf, 0, size, patch.readByte());
                } else {
                    patch.readFully(buf, 0, size);
                }
                // Counts the record plus any zero gap: with the output at 1,000 bytes, a 16-byte
                // record at offset 1,200 adds 200 + 16 = 216, while a record inside existing data
                // adds only 16.
                written += size + Math.max(0L, offset - out.length());
                if (written > RomPatchService.MAX_ROM_BYTES) {
                    throw new PatchException(
                            PatchException.Reason.LIMIT_EXCEEDED,
                            "IPS write budget exceeded");
                }
                // Zeros are written explicitly before seeking, so the gap never depends on what a
                // write past the end leaves behind.
                fillGap(out, offset, monitor);
                out.seek(offset);
                out.write(buf, 0, size);
                monitor.onProgress(out.length());
            }
        } catch (EOFException e) {
            throw invalid("Truncated IPS patch");
        }
    }

    private static void fillGap(
            RandomAccessFile out,
            long offset,
            RomPatchService.Monitor monitor) throws IOException {
        // Fills from the current end up to offset in 8 KiB pieces; a 20,000-byte gap is written as
        // 8,192, 8,192 and 3,616.
        if (offset > out.length()) {
            byte[] zero = new byte[8_192];
            out.seek(out.length());
            while (out.getFilePointer() < offset) {
                RomPatchService.checkCancelled(monitor);
                out.write(zero, 0, (int) Math.min(zero.length, offset - out.getFilePointer()));
            }
        }
    }

    /**
     * Reads three bytes big-endian: 01 02 03 gives 0x010203, which is 66,051.
     */
    private static int read24(RandomAccessFile file) throws IOException {
        return (file.readUnsignedByte() << 16) | file.readUnsignedShort();
    }

    private static PatchException invalid(String message) {
        return new PatchException(PatchException.Reason.INVALID_PATCH, message);
    }
}
