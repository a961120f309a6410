/*
 * Holds the result of reading one project's scripts: the source path, a status string, an
 * unmodifiable copy of the section list and, for a plain archive, the archive bytes. The public
 * constructor always leaves the bytes null.
 */
package core.rpgmaker.backends.rgss.archive;

import java.nio.file.Path;
import java.util.List;

/**
 * Script sections read from one project. Status is "ok" for a plain Data/Scripts.rxdata, or
 * "external-script-manifest", "external-folder-loader" or "external-bootstrap-list" when the
 * sources live outside it. Only an "ok" summary carries the raw archive bytes.
 */
public final class RgssArchiveSummary {
    private final Path source;
    private final String status;
    private final List<RgssScriptEntry> scripts;
    private final byte[] archiveBytes;

    public RgssArchiveSummary(Path source, String status, List<RgssScriptEntry> scripts) {
        this(source, status, scripts, null);
    }

    RgssArchiveSummary(Path source, String status, List<RgssScriptEntry> scripts,
            byte[] archiveBytes) {
        this.source = source;
        this.status = status;
        // List.copyOf rejects null elements and returns an unmodifiable list, so later changes to
        // the caller's list are not seen here.
        this.scripts = List.copyOf(scripts);
        this.archiveBytes = archiveBytes;
    }

    public Path source() { return source; }
    public String status() { return status; }
    public List<RgssScriptEntry> scripts() { return scripts; }
    public int scriptCount() { return scripts.size(); }
    /**
     * Returns the stored array itself, or null when the summary was built without bytes.
     */
    public byte[] archiveBytes() { return archiveBytes; }
}
