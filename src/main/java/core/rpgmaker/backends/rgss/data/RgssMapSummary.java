/*
 * Immutable result of reading one map: source path, size, tileset id, display name, event count,
 * tile table, events, encounter settings, and panorama and fog settings. The constructor
 * normalises several inputs. It copies lists into read-only lists, replaces null panorama and fog
 * names with empty strings, and clamps numeric settings. Callers can therefore read those
 * normalised accessors without null or range checks.
 */
package core.rpgmaker.backends.rgss.data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssMapSummary {
    private final Path source;
    private final int width;
    private final int height;
    private final int tilesetId;
    private final String displayName;
    /**
     * Stored as passed rather than derived from events. RgssMapReader passes events.size(), so the
     * two agree for summaries it builds.
     */
    private final int eventCount;
    private final RgssTable tileTable;
    private final List<RgssEventSummary> events;
    private final List<Integer> encounterList;
    private final int encounterStep;
    private final String panoramaName;
    private final String fogName;
    private final int fogOpacity;
    private final int fogBlendType;
    private final int fogZoom;
    private final int fogSx;
    private final int fogSy;

    public RgssMapSummary(Path source, int width, int height, int tilesetId, String displayName, int eventCount, RgssTable tileTable, List<RgssEventSummary> events, List<Integer> encounterList, int encounterStep, String panoramaName, String fogName, int fogOpacity, int fogBlendType, int fogZoom, int fogSx, int fogSy) {
        this.source = source;
        this.width = width;
        this.height = height;
        this.tilesetId = tilesetId;
        this.displayName = displayName;
        this.eventCount = eventCount;
        this.tileTable = tileTable;
        // events must not be null, because the ArrayList copy throws on a null collection;
        // encounterList may be null and then becomes empty.
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
        this.encounterList = Collections.unmodifiableList(new ArrayList<>(encounterList == null ? Collections.emptyList() : encounterList));
        // Negative encounter steps become 0.
        this.encounterStep = Math.max(0, encounterStep);
        this.panoramaName = panoramaName == null ? "" : panoramaName;
        this.fogName = fogName == null ? "" : fogName;
        // Fog opacity is clamped to 0..255, so 300 becomes 255 and -5 becomes 0; negative blend
        // types become 0.
        this.fogOpacity = Math.max(0, Math.min(255, fogOpacity));
        this.fogBlendType = Math.max(0, fogBlendType);
        // A zero or negative zoom is replaced by 100 rather than clamped, so a zoom of 0 reads
        // back as 100.
        this.fogZoom = fogZoom <= 0 ? 100 : fogZoom;
        this.fogSx = fogSx;
        this.fogSy = fogSy;
    }

    public Path source() {
        return source;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int tilesetId() {
        return tilesetId;
    }

    public String displayName() {
        return displayName;
    }

    public int eventCount() {
        return eventCount;
    }

    public RgssTable tileTable() {
        return tileTable;
    }

    public List<RgssEventSummary> events() {
        return events;
    }

    public List<Integer> encounterList() {
        return encounterList;
    }

    public int encounterStep() {
        return encounterStep;
    }

    public String panoramaName() {
        return panoramaName;
    }

    public String fogName() {
        return fogName;
    }

    public int fogOpacity() {
        return fogOpacity;
    }

    public int fogBlendType() {
        return fogBlendType;
    }

    public int fogZoom() {
        return fogZoom;
    }

    public int fogSx() {
        return fogSx;
    }

    public int fogSy() {
        return fogSy;
    }
}
