/*
 * Immutable record of one entry from the map-info file: id, name, parent id, sort order, expanded
 * flag and scroll offsets.
 */
package core.rpgmaker.backends.rgss.data;

public final class RgssMapInfoSummary {
    private final int id;
    private final String name;
    private final int parentId;
    private final int order;
    private final boolean expanded;
    private final int scrollX;
    private final int scrollY;

    public RgssMapInfoSummary(int id, String name, int parentId, int order, boolean expanded, int scrollX, int scrollY) {
        this.id = id;
        // A null name becomes an empty string, and a negative parent id or order is raised to 0,
        // so -3 is stored as 0.
        this.name = name == null ? "" : name;
        this.parentId = Math.max(0, parentId);
        this.order = Math.max(0, order);
        this.expanded = expanded;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int parentId() {
        return parentId;
    }

    public int order() {
        return order;
    }

    public boolean expanded() {
        return expanded;
    }

    public int scrollX() {
        return scrollX;
    }

    public int scrollY() {
        return scrollY;
    }
}
