/*
 * Keeps one tileset's id, names, image names and three optional tables as a read-only value built
 * by RgssTilesetReader.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssTilesetEntry {
    private final int id;
    private final String name;
    private final String tilesetName;
    /**
     * Image names in the order the reader adds them; an entry may be "" where the source held NIL.
     */
    private final List<String> tileImageNames;
    /**
     * Each of these three tables is null when its field was absent in the source object.
     */
    private final RgssTable flags;
    private final RgssTable priorities;
    private final RgssTable terrainTags;

    public RgssTilesetEntry(
            int id,
            String name,
            String tilesetName,
            List<String> tileImageNames,
            RgssTable flags,
            RgssTable priorities,
            RgssTable terrainTags) {
        this.id = id;
        this.name = name;
        this.tilesetName = tilesetName;
        // Copied into a read-only list, so the caller's list can change without affecting the
        // entry.
        this.tileImageNames = Collections.unmodifiableList(new ArrayList<String>(tileImageNames));
        this.flags = flags;
        this.priorities = priorities;
        this.terrainTags = terrainTags;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String tilesetName() {
        return tilesetName;
    }

    public List<String> tileImageNames() {
        return tileImageNames;
    }

    public RgssTable flags() {
        return flags;
    }

    public RgssTable priorities() {
        return priorities;
    }

    public RgssTable terrainTags() {
        return terrainTags;
    }
}
