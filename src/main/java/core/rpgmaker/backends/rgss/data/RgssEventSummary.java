/*
 * Immutable description of one map event: its id, position, name, a fallback graphic built from
 * tile id, character name, direction and pattern, and its list of pages. activePage chooses a page
 * from the pages' conditions. activeGraphic uses that page's graphic, or builds one from the
 * fallback fields when no page qualifies.
 */
package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssEventSummary {
    private final int id;
    private final int x;
    private final int y;
    private final String name;
    private final int tileId;
    private final String characterName;
    private final int direction;
    private final int pattern;
    private final List<RgssEventPageSummary> pages;

    /**
     * Creates an event with no pages, so activeGraphic always falls back to the stored tile and
     * character fields.
     */
    public RgssEventSummary(int id, int x, int y, String name, int tileId, String characterName, int direction, int pattern) {
        this(id, x, y, name, tileId, characterName, direction, pattern, Collections.emptyList());
    }

    public RgssEventSummary(int id, int x, int y, String name, int tileId, String characterName, int direction, int pattern, List<RgssEventPageSummary> pages) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.name = name;
        this.tileId = tileId;
        this.characterName = characterName;
        this.direction = direction;
        this.pattern = pattern;
        // The pages are copied into a read-only list, so the caller's list can change afterwards
        // without affecting this event.
        this.pages = Collections.unmodifiableList(new ArrayList<>(pages));
    }

    public int id() {
        return id;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public String name() {
        return name;
    }

    public int tileId() {
        return tileId;
    }

    public String characterName() {
        return characterName;
    }

    public int direction() {
        return direction;
    }

    public int pattern() {
        return pattern;
    }

    public List<RgssEventPageSummary> pages() {
        return pages;
    }

    /**
     * Scans from the last page backwards and returns the first page with no condition flag set,
     * which is the highest-index page without conditions. With pages [no condition, switch-gated,
     * no condition] it returns index 2. Returns null when there are no pages or when every page
     * has a condition.
     */
    public RgssEventPageSummary activePage() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            RgssEventPageSummary page = pages.get(i);
            if (!page.condition().hasAnyCondition()) {
                return page;
            }
        }
        return null;
    }

    public boolean hasGraphic() {
        return activeGraphic().hasGraphic();
    }

    public RgssEventGraphicSummary activeGraphic() {
        RgssEventPageSummary page = activePage();
        if (page == null) {
            return fallbackGraphic();
        }
        return page.graphic();
    }

    /**
     * Builds a new graphic on each call from the four event-level fields, which RgssMapReader
     * fills from the page chosen by its selectGraphic.
     */
    public RgssEventGraphicSummary fallbackGraphic() {
        return new RgssEventGraphicSummary(tileId, characterName, direction, pattern);
    }
}
