/*
 * Immutable holder for what the reader extracted from an MV/MZ game: where it came from, its
 * version and root, the title and launch settings, and its plugin list. Values are stored as
 * given, apart from the plugin list, which is copied.
 */
package core.rpgmaker.backends.mvmz;

import core.rpgmaker.RpgMakerVersion;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MvMzMetadata {
    private final Path source;
    private final RpgMakerVersion version;
    /**
     * Game root as reported by the probe, kept as a string. For zip sources it is an entry prefix,
     * not a filesystem path.
     */
    private final String gameRoot;
    private final String gameTitle;
    private final String windowTitle;
    private final String main;
    /**
     * The reader stores -1 here, and in the height, versionId and startMapId fields, when the
     * value is absent. Blank strings mark missing text fields.
     */
    private final int windowWidth;
    private final int windowHeight;
    private final int versionId;
    private final int startMapId;
    private final List<MvMzPluginInfo> plugins;

    public MvMzMetadata(Path source, RpgMakerVersion version, String gameRoot, String gameTitle, String windowTitle,
            String main, int windowWidth, int windowHeight, int versionId, int startMapId,
            List<MvMzPluginInfo> plugins) {
        this.source = source;
        this.version = version;
        this.gameRoot = gameRoot;
        this.gameTitle = gameTitle;
        this.windowTitle = windowTitle;
        this.main = main;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.versionId = versionId;
        this.startMapId = startMapId;
        // Copying before wrapping means later changes to the caller's list do not show through,
        // and callers of plugins() cannot modify it.
        this.plugins = Collections.unmodifiableList(new ArrayList<>(plugins));
    }

    public Path source() { return source; }
    public RpgMakerVersion version() { return version; }
    public String gameRoot() { return gameRoot; }
    public String gameTitle() { return gameTitle; }
    public String windowTitle() { return windowTitle; }
    public String main() { return main; }
    public int windowWidth() { return windowWidth; }
    public int windowHeight() { return windowHeight; }
    public int versionId() { return versionId; }
    public int startMapId() { return startMapId; }
    public List<MvMzPluginInfo> plugins() { return plugins; }

    /**
     * Counts by a linear scan over the list, so an empty plugin list gives 0.
     */
    public int enabledPluginCount() {
        int count = 0;
        for (MvMzPluginInfo plugin : plugins) {
            if (plugin.enabled()) {
                count++;
            }
        }
        return count;
    }
}
