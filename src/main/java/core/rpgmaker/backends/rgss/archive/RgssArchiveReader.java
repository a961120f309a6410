/*
 * Turns a scripts archive into an RgssArchiveSummary. indexProject reads the file, parses it
 * through readRaw, and wraps each section as a lazily inflated RgssScriptEntry. When there is a
 * single section, or Data/!script_order.csv exists, the first section goes to
 * RgssExternalScriptManifestReader, and its summary is used if it returns one. summarizeProject
 * calls indexProject and then forces every source, so inflate errors surface as IOException.
 */
package core.rpgmaker.backends.rgss.archive;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;
import core.rpgmaker.backends.rgss.marshal.RubyMarshalParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Data/Scripts.rxdata, a Marshal array of [id, name, zlib source] sections. A project whose
 * archive is a loader for external scripts is read through RgssExternalScriptManifestReader.
 */
public final class RgssArchiveReader {

    /** Decodes every section, so a broken compressed stream fails here. */
    public RgssArchiveSummary summarizeProject(Path root, Path scriptsFile) throws IOException {
        RgssArchiveSummary summary = indexProject(root, scriptsFile);
        for (RgssScriptEntry entry : summary.scripts()) {
            try {
                // Reading the source inflates and caches it; a bad zlib stream arrives as
                // IllegalStateException and is rethrown as IOException.
                entry.source();
            } catch (IllegalStateException failure) {
                throw new IOException(failure.getMessage(), failure);
            }
        }
        return summary;
    }

    /** Indexes the sections; their sources are inflated when first read. */
    public RgssArchiveSummary indexProject(Path root, Path scriptsFile) throws IOException {
        if (scriptsFile == null || !Files.isRegularFile(scriptsFile))
            throw new IOException("RGSS scripts archive is missing: " + scriptsFile);
        byte[] bytes = Files.readAllBytes(scriptsFile);
        List<RgssScriptEntry> entries = new ArrayList<>();
        for (RgssRawScriptEntry raw : readRaw(bytes)) entries.add(new RgssScriptEntry(raw));
        // Tested only when a first entry exists, since that entry is passed on; a null result
        // falls back to the plain archive.
        if (!entries.isEmpty() && (entries.size() == 1
                || Files.isRegularFile(root.resolve("Data").resolve("!script_order.csv")))) {
            RgssArchiveSummary external = RgssExternalScriptManifestReader.read(
                    root, scriptsFile.getParent(), entries.get(0));
            if (external != null) return external;
        }
        return new RgssArchiveSummary(scriptsFile, "ok", entries, bytes);
    }

    static List<RgssRawScriptEntry> readRaw(byte[] bytes) throws IOException {
        RgssMarshalValue root;
        try {
            root = new RubyMarshalParser(bytes).readRoot();
        } catch (RuntimeException failure) {
            throw new IOException("Invalid RGSS scripts archive", failure);
        }
        if (root.type() != RgssMarshalType.ARRAY)
            throw new IOException("RGSS scripts archive is not an array");
        List<RgssRawScriptEntry> entries = new ArrayList<>();
        for (RgssMarshalValue item : root.arrayItems()) {
            List<RgssMarshalValue> fields = item.arrayItems();
            // Each item must start with a Fixnum and two Strings; extra fields are ignored. The
            // message gives the zero-based slot of the bad section.
            if (item.type() != RgssMarshalType.ARRAY || fields.size() < 3
                    || fields.get(0).type() != RgssMarshalType.FIXNUM
                    || fields.get(1).type() != RgssMarshalType.STRING
                    || fields.get(2).type() != RgssMarshalType.STRING)
                throw new IOException("Invalid RGSS script section " + entries.size());
            // The slot is the position in the array, kept apart from the ID stored in the first
            // field.
            entries.add(new RgssRawScriptEntry(entries.size(), fields.get(0).intValue(),
                    fields.get(1).bytes(), fields.get(2).bytes()));
        }
        return entries;
    }
}
