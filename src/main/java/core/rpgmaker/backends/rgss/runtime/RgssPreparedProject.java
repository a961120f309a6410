/*
 * Holds what a prepare step produced: the resolved project, runtime and cache paths, the read
 * overlays, the layout, a script count and an archive summary that can be handed out once.
 * takeArchive gives the summary away, and close drops it and deletes the staged directory tree
 * when the constructor asked for that.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.RgssProjectLayout;
import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Prepared project ownership artifact. */
public final class RgssPreparedProject implements AutoCloseable {
    private final Path sourceRoot, runtimeRoot, cacheRoot, stagedRoot;
    private final boolean deleteStagedRootOnClose;
    private final List<Path> readOverlays;
    private final RgssProjectLayout layout;
    private final int scriptCount;
    private RgssArchiveSummary archive;
    private boolean closed;

    RgssPreparedProject(Path sourceRoot, Path runtimeRoot, Path cacheRoot,
                        Path stagedRoot, boolean deleteStagedRootOnClose,
                        List<Path> readOverlays,
                        RgssProjectLayout layout, RgssArchiveSummary archive) {
        this.sourceRoot = sourceRoot; this.runtimeRoot = runtimeRoot;
        this.cacheRoot = cacheRoot; this.stagedRoot = stagedRoot;
        this.deleteStagedRootOnClose = deleteStagedRootOnClose;
        // Null is treated as an empty list, and List.copyOf makes an unmodifiable copy that
        // rejects null elements.
        this.readOverlays = List.copyOf(readOverlays == null
                ? Collections.emptyList() : readOverlays);
        this.layout = layout;
        // The count is read before the summary can be taken, so scriptCount() stays valid after
        // takeArchive() or close() clear the field. A null archive throws here.
        this.scriptCount = archive.scriptCount();
        this.archive = archive;
    }

    public Path sourceRoot() { return sourceRoot; }
    public Path runtimeRoot() { return runtimeRoot; }
    public Path cacheRoot()   { return cacheRoot; }
    public RgssProjectLayout layout() { return layout; }
    public int scriptCount() { return scriptCount; }
    public boolean staged() { return stagedRoot != null; }
    public List<Path> readOverlays() { return readOverlays; }
    /**
     * The first call returns the summary and clears the field, later calls return null, and any
     * call after close throws.
     */
    RgssArchiveSummary takeArchive() {
        if (closed)
            throw new IllegalStateException("Prepared project is closed");
        RgssArchiveSummary value = archive;
        archive = null;
        return value;
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        archive = null;
        if (stagedRoot != null && deleteStagedRootOnClose) {
            try (var stream = Files.walk(stagedRoot)) {
                // Reverse path order deletes children before the directories holding them; each
                // failed delete and a failed walk are ignored, so close never throws.
                stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try { Files.deleteIfExists(path); } catch (IOException ignored) {}
                });
            } catch (IOException ignored) {}
        }
    }
}
