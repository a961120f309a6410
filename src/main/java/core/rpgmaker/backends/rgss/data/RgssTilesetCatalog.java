/*
 * Keeps the tileset entries read from one file in a read-only list copied at construction,
 * together with their source path.
 */
package core.rpgmaker.backends.rgss.data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssTilesetCatalog {
    private final Path source;
    private final List<RgssTilesetEntry> entries;

    public RgssTilesetCatalog(Path source, List<RgssTilesetEntry> entries) {
        this.source = source;
        this.entries = Collections.unmodifiableList(new ArrayList<RgssTilesetEntry>(entries));
    }

    public Path source() {
        return source;
    }

    public List<RgssTilesetEntry> entries() {
        return entries;
    }

    /**
     * Scans in list order and returns the first entry with that id, or null when none matches.
     */
    public RgssTilesetEntry byId(int id) {
        for (RgssTilesetEntry entry : entries) {
            if (entry.id() == id) {
                return entry;
            }
        }
        return null;
    }
}
