/*
 * Checks for and unpacks RGSSAD v1 archives. isRgssad compares only the first eight bytes.
 * extractTo reads the file once from start to end, advancing a single running key after each
 * masked integer and each name byte, so entries must be read strictly in order. copyMasked starts
 * from the key value reached after the size field and steps only its own copy.
 */
package core.rpgmaker.backends.rgss.archive;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Reads RGSSAD v1 archives (RPG Maker XP): an "RGSSAD\0" header with version 1, then entries
 * whose name length, name, size and contents are XOR-masked with a key that starts at 0xDEADCAFE
 * and steps as key * 7 + 3.
 */
final class RgssEncryptedArchiveReader {
    /**
     * A seven-byte signature followed by version byte 1.
     */
    private static final byte[] MAGIC = {'R', 'G', 'S', 'S', 'A', 'D', 0, 1};
    private static final int INITIAL_KEY = 0xDEADCAFE;

    boolean isRgssad(Path archive) throws IOException {
        if (archive == null || !Files.isRegularFile(archive)) return false;
        try (InputStream input = Files.newInputStream(archive)) {
            // A file shorter than eight bytes yields fewer bytes, and so compares unequal.
            return Arrays.equals(input.readNBytes(MAGIC.length), MAGIC);
        }
    }

    /** Writes every entry below target; a name that would leave target fails the extraction. */
    void extractTo(Path archive, Path target) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(archive)))) {
            byte[] header = new byte[MAGIC.length];
            input.readFully(header);
            if (!Arrays.equals(header, MAGIC)) throw new IOException("Not an RGSSAD v1 archive");
            int key = INITIAL_KEY;
            while (true) {
                int nameLength;
                try {
                    // Integers are stored little-endian while DataInputStream reads big-endian,
                    // hence the byte reversal. An end of file exactly at an entry boundary ends
                    // extraction normally.
                    nameLength = Integer.reverseBytes(input.readInt());
                } catch (EOFException end) {
                    return;
                }
                nameLength ^= key;
                key = key * 7 + 3;
                // The 4096 bound rejects a bad unmasked length before the name buffer is
                // allocated.
                if (nameLength <= 0 || nameLength > 4096)
                    throw new IOException("Invalid RGSSAD entry name length");
                byte[] name = new byte[nameLength];
                input.readFully(name);
                for (int index = 0; index < nameLength; index++) {
                    // Each name byte uses only the key's low eight bits, and the key steps once
                    // per byte.
                    name[index] ^= (byte) key;
                    key = key * 7 + 3;
                }
                int size = Integer.reverseBytes(input.readInt()) ^ key;
                key = key * 7 + 3;
                // A negative unmasked size means the stream and the key are out of step.
                if (size < 0) throw new IOException("Invalid RGSSAD entry size");
                String relative = new String(name, StandardCharsets.UTF_8).replace('\\', '/');
                Path file = root.resolve(relative).normalize();
                // Rejects absolute names, names with a colon, anything that normalizes outside
                // root, and a name equal to root. Backslashes are already forward slashes, so a
                // name like a\..\..\x fails the startsWith test.
                if (relative.startsWith("/") || relative.contains(":") || !file.startsWith(root)
                        || file.equals(root))
                    throw new IOException("Unsafe RGSSAD entry: " + relative);
                Files.createDirectories(file.getParent());
                try (OutputStream output = Files.newOutputStream(file)) {
                    // The outer key is not advanced past the contents, so the next entry's name
                    // length is unmasked with the key reached after this size field.
                    copyMasked(input, output, size, key);
                }
            }
        }
    }

    /** Contents use their own copy of the key, stepped after every four bytes. */
    private static void copyMasked(DataInputStream input, OutputStream output, int size, int key)
            throws IOException {
        byte[] buffer = new byte[8192];
        int position = 0;
        while (position < size) {
            int count = Math.min(buffer.length, size - position);
            input.readFully(buffer, 0, count);
            for (int index = 0; index < count; index++, position++) {
                // Position p uses byte p & 3 of the key, lowest first. Positions 0-3 take bits
                // 0-7, 8-15, 16-23 and 24-31 of the same key, and position 4 starts over with the
                // next key.
                buffer[index] ^= (byte) (key >>> ((position & 3) * 8));
                if ((position & 3) == 3) key = key * 7 + 3;
            }
            output.write(buffer, 0, count);
        }
    }
}
