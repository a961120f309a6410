/*
 * Static helpers for zips whose entry-name encoding is unknown. They try a fixed list of charsets
 * in order and fall back from random-access ZipFile to sequential ZipInputStream. Entry names are
 * compared only after normalizing to forward slashes and lowercase, with a trailing slash on
 * directories. Entry contents are read whole and always decoded as UTF-8, whichever charset
 * decoded the names.
 */
package core.rpgmaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class RpgMakerZipSupport {
    private RpgMakerZipSupport() {
    }

    /**
     * UTF-8 is tried first, then the single-byte legacy sets. ISO-8859-1 maps every byte to a
     * character, so it comes last. A new list is built on each call.
     */
    public static List<Charset> zipCharsets() {
        List<Charset> charsets = new ArrayList<>();
        charsets.add(StandardCharsets.UTF_8);
        charsets.add(Charset.forName("CP437"));
        charsets.add(Charset.forName("windows-1252"));
        charsets.add(StandardCharsets.ISO_8859_1);
        return charsets;
    }

    /**
     * The caller owns the returned ZipFile and must close it. Only ZipException and
     * IllegalArgumentException move on to the next charset; the last one seen is thrown if every
     * charset fails.
     */
    public static ZipFile openZipFile(Path zip) throws IOException {
        ZipException firstZipError = null;
        IllegalArgumentException firstArgError = null;
        for (Charset charset : zipCharsets()) {
            try {
                return new ZipFile(zip.toFile(), charset);
            } catch (ZipException e) {
                firstZipError = e;
            } catch (IllegalArgumentException e) {
                firstArgError = e;
            }
        }
        if (firstZipError != null) throw firstZipError;
        if (firstArgError != null) throw firstArgError;
        throw new ZipException("could not open zip");
    }

    /**
     * Turns the null from readOptionalText into an IOException naming the normalized path.
     */
    public static String readRequiredText(Path zip, String normalizedPath) throws IOException {
        String text = readOptionalText(zip, normalizedPath);
        if (text == null)
            throw new IOException("Missing ZIP entry: " + normalizedPath);
        return text;
    }

    /**
     * The target is normalized as a file name, so "Data\\System.json" finds "data/system.json".
     * The lookup scans entries linearly, and null means no entry matched. A ZipException or
     * IllegalArgumentException, while opening or while reading, sends the lookup to the sequential
     * reader.
     */
    public static String readOptionalText(Path zip, String normalizedPath) throws IOException {
        String target = normalize(normalizedPath, false);
        try (ZipFile file = openZipFile(zip)) {
            ZipEntry entry = findEntry(file, target);
            if (entry == null)
                return null;
            try (InputStream input = file.getInputStream(entry)) {
                return new String(readAll(input), StandardCharsets.UTF_8);
            }
        } catch (ZipException | IllegalArgumentException ignored) {
            // Fall back to sequential reading when random access fails.
            return readOptionalTextByStream(zip, target);
        }
    }

    public static String normalize(ZipEntry entry) {
        return normalize(entry.getName(), entry.isDirectory());
    }

    /**
     * Returns the first entry whose normalized name equals target, or null.
     */
    private static ZipEntry findEntry(ZipFile file, String target) {
        Enumeration<? extends ZipEntry> entries = file.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (normalize(entry).equals(target))
                return entry;
        }
        return null;
    }

    /**
     * A charset that reads every entry without error but finds no match returns null at once; the
     * remaining charsets are tried only after a ZipException or IllegalArgumentException.
     */
    private static String readOptionalTextByStream(Path zip, String target) throws IOException {
        ZipException firstZipError = null;
        IllegalArgumentException firstArgError = null;
        for (Charset charset : zipCharsets()) {
            try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip), charset)) {
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    if (normalize(entry).equals(target))
                        return new String(readAll(input), StandardCharsets.UTF_8);
                    input.closeEntry();
                }
                return null;
            } catch (ZipException e) {
                firstZipError = e;
            } catch (IllegalArgumentException e) {
                firstArgError = e;
            }
        }
        if (firstZipError != null) throw firstZipError;
        if (firstArgError != null) throw firstArgError;
        throw new ZipException("could not read zip entries");
    }

    /**
     * Example: "Data\\Map001.json" becomes "data/map001.json", and a directory entry named "WWW"
     * becomes "www/".
     */
    private static String normalize(String name, boolean directory) {
        String normalized = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        return directory && !normalized.endsWith("/") ? normalized + "/" : normalized;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; an empty entry gives an empty array.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0)
            output.write(buffer, 0, read);
        return output.toByteArray();
    }
}
