/*
 * Reads a JSON manifest from the class path under the rgss root and parses it with a strict
 * reader. The reader accepts only schemaVersion 1 and a resources list. Each listed Ruby file is
 * then loaded and decoded as strict UTF-8. The list must begin with the JSON parser and host
 * resources scripts and include strict_host.rb, and names must be unique plain .rb file names. A
 * message digest over a fixed tag, the manifest bytes and each resource's name, length and bytes
 * becomes the hex identity, so any change in content or order changes it. snapshot() caches the
 * first successful read for the whole process.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loads the RGSS host resource manifest and its listed sources, identified by a digest. */
final class RgssHostResources {
    static final String ROOT = "rpgmaker/rgss/";
    static final String MANIFEST = "host-resources.json";
    /**
     * Guarded by the class lock of snapshot(). A failed read leaves it null, so the next call
     * retries.
     */
    private static Snapshot cached;

    static final class Snapshot {
        private final List<String> names;
        private final Map<String, String> sources;
        private final String identity;
        Snapshot(List<String> names, Map<String, String> sources, String identity) {
            this.names = names; this.sources = sources; this.identity = identity;
        }
        List<String> names() { return names; }
        Map<String, String> sources() { return sources; }
        String identity() { return identity; }
    }

    private RgssHostResources() { }

    static synchronized Snapshot snapshot() {
        if (cached == null) {
            try { cached = read(RgssHostResources.class.getClassLoader()); }
            catch (IOException failure) {
                throw new IllegalStateException("Invalid RGSS host resources: " + failure.getMessage(), failure);
            }
        }
        return cached;
    }

    /** Reads and validates the manifest and every resource it lists. */
    static Snapshot read(ClassLoader loader) throws IOException {
        // The raw bytes are kept, so the digest covers the manifest exactly as stored, including a
        // byte-order mark the reader strips.
        byte[] manifestBytes = bytes(loader, MANIFEST);
        String manifest = text(manifestBytes);
        List<String> names = new ManifestReader(manifest).read();
        // The first two entries are fixed, and strict_host.rb may appear anywhere after them. For
        // example, [json_parser.rb, host_resources.rb, strict_host.rb] passes, while swapping the
        // first two fails.
        if (names.size() < 3 || !names.get(0).equals("json_parser.rb")
                || !names.get(1).equals("host_resources.rb") || !names.contains("strict_host.rb")) {
            throw new IOException("Invalid RGSS bootstrap order");
        }
        Set<String> unique = new HashSet<>();
        Map<String, String> values = new LinkedHashMap<>();
        MessageDigest digest = RgssStateHashes.sha256();
        // The digest starts with a NUL-terminated tag, so it never begins with raw manifest data.
        digest.update("nelkano-rgss-host-resources-v1\0".getBytes(StandardCharsets.UTF_8));
        field(digest, MANIFEST, manifestBytes);
        for (String name : names) {
            // Only letters, digits, underscore and hyphen may come before .rb, so slashes and
            // extra dots never reach the resource lookup. A repeated name fails at the set insert.
            if (!name.matches("[A-Za-z0-9_-]+\\.rb") || !unique.add(name)) {
                throw new IOException("Unsafe or duplicate RGSS resource: " + name);
            }
            byte[] bytes = bytes(loader, name);
            // Insertion order keeps the map in manifest order.
            values.put(name, text(bytes));
            field(digest, name, bytes);
        }
        return new Snapshot(List.copyOf(names), Collections.unmodifiableMap(values),
                RgssStateHashes.hex(digest.digest()));
    }

    private static void field(MessageDigest digest, String name, byte[] content) {
        // Each entry is prefixed with its name and byte length, both NUL-terminated. For example,
        // a 10-byte a.rb feeds a.rb, NUL, 10, NUL, then its bytes. Because of the length, moving
        // bytes across a file boundary changes the digest.
        digest.update((name + "\0" + content.length + "\0").getBytes(StandardCharsets.UTF_8));
        digest.update(content);
    }

    private static byte[] bytes(ClassLoader loader, String name) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream input = loader.getResourceAsStream(ROOT + name)) {
            if (input == null) throw new IOException("Missing RGSS host resource: " + ROOT + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    private static String text(byte[] bytes) throws IOException {
        // With REPORT, bad bytes throw CharacterCodingException, an IOException, instead of being
        // replaced by U+FFFD.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /** Strict parser for the v1 manifest. */
    private static final class ManifestReader {
        private final String source;
        private int position;
        ManifestReader(String value) {
            // A leading BOM is dropped, so offsets in error messages count from after it.
            this.source = value.startsWith("\uFEFF") ? value.substring(1) : value;
        }
        List<String> read() throws IOException {
            // Fields may come in any order, but each may appear only once.
            Set<String> fields = new HashSet<>();
            List<String> resources = null;
            int version = 0;
            expect('{');
            do {
                String name = string();
                if (!fields.add(name)) throw error("Duplicate field " + name);
                expect(':');
                switch (name) {
                    // Only the single character 1 is accepted. A value of 2 fails here, and 10
                    // fails at the following token because 0 is not a comma or a closing brace.
                    case "schemaVersion" -> { expect('1'); version = 1; }
                    case "resources" -> { resources = strings(); }
                    default -> throw error("Unsupported field " + name);
                }
            } while (take(','));
            expect('}');
            whitespace();
            // After trailing whitespace, position must equal the length, so any text after the
            // closing brace fails.
            if (version != 1 || resources == null || position != source.length()) {
                throw error("Incomplete or trailing manifest data");
            }
            return resources;
        }
        private List<String> strings() throws IOException {
            List<String> values = new ArrayList<>();
            expect('[');
            // An empty array parses here, but the size check in read rejects it later.
            if (!take(']')) {
                do { values.add(string()); } while (take(','));
                expect(']');
            }
            return values;
        }
        private String string() throws IOException {
            expect('"');
            StringBuilder value = new StringBuilder();
            while (position < source.length()) {
                char character = source.charAt(position++);
                if (character == '"') return value.toString();
                // Raw characters below U+0020 must be escaped, as in JSON.
                if (character < 0x20) throw error("Unescaped control character");
                if (character != '\\') { value.append(character); continue; }
                if (position >= source.length()) throw error("Truncated escape");
                char escaped = source.charAt(position++);
                switch (escaped) {
                    case '"', '\\', '/' -> value.append(escaped);
                    case 'b' -> value.append('\b');
                    case 'f' -> value.append('\f');
                    case 'n' -> value.append('\n');
                    case 'r' -> value.append('\r');
                    case 't' -> value.append('\t');
                    case 'u' -> {
                        if (position + 4 > source.length()) throw error("Truncated Unicode escape");
                        String hex = source.substring(position, position + 4);
                        if (!hex.matches("[0-9a-fA-F]{4}")) throw error("Invalid Unicode escape");
                        // Each escape yields one UTF-16 char, so a character outside the BMP needs
                        // two consecutive escapes.
                        value.append((char) Integer.parseInt(hex, 16));
                        position += 4;
                    }
                    default -> throw error("Invalid string escape");
                }
            }
            throw error("Unterminated string");
        }
        private void whitespace() {
            while (position < source.length() && " \r\n\t".indexOf(source.charAt(position)) >= 0) position++;
        }
        /**
         * Skips whitespace first, so any token may be preceded by whitespace. Nothing is consumed
         * when the next character does not match.
         */
        private boolean take(char expected) {
            whitespace();
            if (position < source.length() && source.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }
        private void expect(char expected) throws IOException {
            if (!take(expected)) throw error("Expected " + expected);
        }
        private IOException error(String reason) {
            // The offset is the reader position when the error is built, which is usually just
            // past the offending character.
            return new IOException(reason + " at manifest offset " + position);
        }
    }
}
