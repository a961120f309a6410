/*
 * Checks that RgssProjectBootstrap.prepare turns a chosen folder into a prepared project, whether
 * the scripts sit unpacked under Data or inside an encrypted archive, and that an empty folder
 * fails with INVALID_PROJECT. The fixtures are built in memory: scripts() writes a Ruby Marshal
 * array of script entries through fixnum() and string(), and rgssad() wraps one file in the masked
 * archive format, passing its rolling key through littleEndian(). Each prepared project is closed
 * by try-with-resources, so its use of the cache ends with the test. A last case feeds bytes
 * straight to RubyMarshalParser to pin how object links are numbered.
 */
package core.rpgmaker.backends.rgss.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.rpgmaker.backends.rgss.archive.RgssScriptEntry;
import core.rpgmaker.backends.rgss.marshal.RubyMarshalParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;

public class RgssProjectBootstrapTest {
    /**
     * Compared exactly after the deflate and Marshal round trip, so a change here changes both the
     * fixture and the expectation.
     */
    private static final String MAIN = "begin\n  Graphics.update while true\nend\n";

    @Test
    public void xpProjectFolderIsPreparedWithItsScriptSections() throws Exception {
        Path games = Files.createTempDirectory("rgss-games");
        Path project = Files.createDirectories(games.resolve("MyGame").resolve("Data"));
        // Two sections with ids 1000 and 1002, because scripts() numbers them by argument index.
        Files.write(project.resolve("Scripts.rxdata"), scripts("Scene_Title", "class Scene_Title; end\n", "Main", MAIN));

        // The project root is found below the selected folder.
        try (RgssPreparedProject prepared = new RgssProjectBootstrap().prepare(
                games, Files.createTempDirectory("rgss-cache"))) {
            // Both sides are compared as real paths, so a symlinked temporary directory does not
            // make equal folders differ.
            assertEquals(games.resolve("MyGame").toRealPath(), prepared.runtimeRoot().toRealPath());
            assertEquals(2, prepared.scriptCount());
            // Index 1 is Main because the sections keep the order in which scripts() wrote them.
            List<RgssScriptEntry> sections = prepared.takeArchive().scripts();
            assertEquals("Main", sections.get(1).name());
            assertEquals(MAIN, sections.get(1).sourceText());
            // The test expects an unpacked folder project not to be staged.
            assertFalse(prepared.staged());
        }
    }

    @Test
    public void encryptedArchiveIsMountedIntoTheCache() throws Exception {
        Path project = Files.createTempDirectory("rgss-encrypted");
        // The entry name uses a backslash separator, and its content is a one-section script list.
        Files.write(project.resolve("Game.rgssad"), rgssad("Data\\Scripts.rxdata", scripts("Main", MAIN)));
        Path cache = Files.createTempDirectory("rgss-cache");

        try (RgssPreparedProject prepared = new RgssProjectBootstrap().prepare(project, cache)) {
            assertEquals(1, prepared.scriptCount());
            assertEquals(MAIN, prepared.takeArchive().scripts().get(0).sourceText());
            // The extracted data lands under the given cache directory, which the first read
            // overlay points into.
            assertTrue(prepared.readOverlays().get(0).startsWith(cache));
        }
    }

    @Test
    public void folderWithoutScriptsIsAnInvalidProject() throws Exception {
        Path empty = Files.createTempDirectory("rgss-empty");
        RgssStartupException failure = assertThrows(RgssStartupException.class,
                () -> new RgssProjectBootstrap().prepare(empty, Files.createTempDirectory("rgss-cache")));
        // The failure carries a report whose status names the cause.
        assertEquals(RgssStartupStatus.INVALID_PROJECT, failure.report().status());
    }

    @Test
    public void marshalLinkAfterAFloatNamesTheRepeatedString() throws Exception {
        // s = "x"; Marshal.dump([1.5, s, s]): the float takes object index 1, so the link is @2.
        byte[] data = {4, 8, '[', 8, 'f', 8, '1', '.', '5', '"', 6, 'x', '@', 7};
        // 7 is the one-byte fixnum form of 2 (value + 5), and the root array itself holds index 0.
        assertEquals("x", new RubyMarshalParser(data).readRoot().arrayItems().get(2).textValue());
    }

    /** Ruby Marshal of [[id, name, zlib(source)], ...] as RPG Maker XP writes Scripts.rxdata. */
    private static byte[] scripts(String... namesAndSources) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Marshal format version 4.8 header.
        out.write(4);
        out.write(8);
        out.write('[');
        // Arguments come as name and source pairs; with an odd count the loop throws when it reads
        // the missing source.
        fixnum(out, namesAndSources.length / 2);
        for (int index = 0; index < namesAndSources.length; index += 2) {
            out.write('[');
            fixnum(out, 3);
            out.write('i');
            // Ids are 1000 plus the argument index, so they need the two-byte fixnum form: 1000 is
            // written as 2, 0xE8, 0x03.
            fixnum(out, 1000 + index);
            string(out, namesAndSources[index].getBytes(StandardCharsets.UTF_8));
            Deflater deflater = new Deflater();
            deflater.setInput(namesAndSources[index + 1].getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            // A single deflate call into 4096 bytes, so each compressed source must fit that
            // buffer; length is how much was written.
            byte[] buffer = new byte[4096];
            int length = deflater.deflate(buffer);
            deflater.end();
            string(out, java.util.Arrays.copyOf(buffer, length));
        }
        return out.toByteArray();
    }

    private static void string(ByteArrayOutputStream out, byte[] bytes) {
        // The plain String type, with no encoding ivars, so the parser sees raw bytes.
        out.write('"');
        fixnum(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static void fixnum(ByteArrayOutputStream out, int value) {
        // One-byte form: 0 as 0, and 1 to 122 shifted by 5, so 3 becomes 8; the two-byte form that
        // follows covers values up to 65535.
        if (value == 0) out.write(0);
        else if (value < 123) out.write(value + 5);
        else {
            out.write(2);
            out.write(value & 0xFF);
            out.write(value >>> 8);
        }
    }

    /** RGSSAD v1 with one entry, masked with the key sequence 0xDEADCAFE, key * 7 + 3. */
    private static byte[] rgssad(String name, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Magic text and version byte of the archive.
        out.writeBytes("RGSSAD\0\1".getBytes(StandardCharsets.US_ASCII));
        int key = 0xDEADCAFE;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The name length is masked with the current key and written little-endian, then the key
        // advances once.
        key = littleEndian(out, nameBytes.length ^ key, key);
        for (byte value : nameBytes) {
            // write(int) keeps the low 8 bits, so each name byte is masked with the key's low
            // byte, and the key advances after every byte.
            out.write(value ^ key);
            key = key * 7 + 3;
        }
        // The content length uses the key left after the name, then the key advances to the one
        // used for the data.
        key = littleEndian(out, content.length ^ key, key);
        for (int index = 0; index < content.length; index++) {
            // Data bytes take key bytes in little-endian order: index 0 uses bits 0-7 and index 3
            // uses bits 24-31, and the key advances only after each group of four.
            out.write(content[index] ^ (key >>> ((index & 3) * 8)));
            if ((index & 3) == 3) key = key * 7 + 3;
        }
        return out.toByteArray();
    }

    private static int littleEndian(ByteArrayOutputStream out, int value, int key) {
        // Writes all four bytes lowest first and returns the next key, so each length field
        // advances the key exactly once.
        for (int shift = 0; shift < 32; shift += 8) out.write(value >>> shift);
        return key * 7 + 3;
    }
}
