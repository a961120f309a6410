/*
 * Holds one script section either eagerly, from decoded bytes given to the public constructor, or
 * lazily, from a raw archive entry whose zlib stream is inflated on the first source() call. After
 * inflating, the compressed bytes are dropped. source() is synchronized, so concurrent first reads
 * do not inflate twice. length and sourceText both go through source(), so either one can trigger
 * the inflate.
 */
package core.rpgmaker.backends.rgss.archive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * One script section of an RGSS project: its slot, ID, name and Ruby source. An indexed entry
 * keeps the compressed stream and inflates it the first time the source is read.
 */
public final class RgssScriptEntry {
    private final int index;
    private final int id;
    private final String name;
    private byte[] source;
    private byte[] compressed;

    public RgssScriptEntry(int index, int id, String name, int length, byte[] source) {
        this.index = index;
        this.id = id;
        this.name = name == null ? "" : name;
        // The declared length bounds the kept bytes; a shorter source is kept whole.
        byte[] bytes = source == null ? new byte[0] : source;
        // For example, with five bytes a length of 3 keeps the first three; a negative length, or
        // one of 5 or more, keeps all five.
        this.source = length >= 0 && length < bytes.length
                ? java.util.Arrays.copyOf(bytes, length) : bytes;
    }

    RgssScriptEntry(RgssRawScriptEntry raw) {
        this.index = raw.index;
        this.id = raw.id;
        this.name = new String(raw.nameBytes, StandardCharsets.UTF_8);
        this.compressed = raw.compressedSource;
    }

    public int index() { return index; }
    public int id() { return id; }
    public String name() { return name; }

    public synchronized byte[] source() {
        if (source == null) {
            try {
                // On failure, source stays null and compressed stays set, so every later call
                // retries and throws again.
                source = inflate(compressed);
            } catch (DataFormatException failure) {
                throw new IllegalStateException("Invalid compressed RGSS script: " + name, failure);
            }
            compressed = null;
        }
        return source;
    }

    public int length() { return source().length; }

    /**
     * UTF-8 text of the section; one leading byte-order mark is dropped.
     */
    public String sourceText() {
        String text = new String(source(), StandardCharsets.UTF_8);
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    static byte[] inflate(byte[] data) throws DataFormatException {
        if (data == null || data.length == 0) return new byte[0];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            // The initial capacity is three times the input size; the stream grows beyond that as
            // needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream(data.length * 3);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // No output while the inflater wants more input or a dictionary means the stream
                // ended early; without this check the loop would never exit.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("truncated zlib stream");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            // end() releases the inflater's native memory on every path, including the exception
            // path.
            inflater.end();
        }
    }
}
