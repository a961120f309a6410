/*
 * Loads one map data file and turns its marshal tree into an RgssMapSummary. summarize checks that
 * the root is an RPG::Map object, reads the events first so their count can be passed along, and
 * decodes the tile data through RgssTableReader. It fills the remaining map settings with defaults
 * where fields are nil or absent. For each event, readEvents reads every page through readPages,
 * which uses readGraphic, readCondition and RgssEventCommandReader, and separately picks the
 * event-level graphic fields through selectGraphic. Fields read with require must be present or
 * the load fails with an IOException.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalPair;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssMapReader {
    private final RgssDataReader dataReader = new RgssDataReader();
    private final RgssTableReader tableReader = new RgssTableReader();
    private final RgssEventCommandReader commandReader = new RgssEventCommandReader();

    public RgssMapSummary summarize(Path path) throws IOException {
        RgssMarshalValue root = dataReader.read(path);
        if (root.type() != RgssMarshalType.OBJECT || !"RPG::Map".equals(root.className())) {
            throw new IOException("Expected RPG::Map root: " + path);
        }

        // Events are read before the summary is built because the same list supplies both the
        // events argument and eventCount.
        List<RgssEventSummary> events = readEvents(require(root, "@events"));
        return new RgssMapSummary(
            path,
            require(root, "@width").intValue(),
            require(root, "@height").intValue(),
            optionalInt(root.ivar("@tileset_id"), -1),
            optionalText(root.ivar("@display_name")),
            events.size(),
            tableReader.read(require(root, "@data")),
            events,
            optionalIntArray(root.ivar("@encounter_list")),
            optionalInt(root.ivar("@encounter_step"), 30),
            optionalText(root.ivar("@panorama_name")),
            optionalText(root.ivar("@fog_name")),
            optionalInt(root.ivar("@fog_opacity"), 64),
            optionalInt(root.ivar("@fog_blend_type"), 0),
            optionalInt(root.ivar("@fog_zoom"), 100),
            optionalInt(root.ivar("@fog_sx"), 0),
            optionalInt(root.ivar("@fog_sy"), 0)
        );
    }

    private List<RgssEventSummary> readEvents(RgssMarshalValue value) throws IOException {
        List<RgssEventSummary> summaries = new ArrayList<>();
        // A non-hash @events value produces an empty list, so the map loads with no events instead
        // of failing.
        if (value.type() != RgssMarshalType.HASH) {
            return summaries;
        }

        for (RgssMarshalPair pair : value.hashPairs()) {
            RgssMarshalValue eventValue = pair.value();
            // Entries that are not RPG::Event objects are skipped, so the returned list can be
            // shorter than the hash.
            if (eventValue.type() != RgssMarshalType.OBJECT || !"RPG::Event".equals(eventValue.className())) {
                continue;
            }
            // selectGraphic returns null when the event has no page array or no page carries a
            // graphic. The arguments below then use tile 0, an empty name, direction 2 and pattern
            // 0.
            RgssMarshalValue graphic = selectGraphic(eventValue);
            List<RgssEventPageSummary> pages = readPages(eventValue);
            summaries.add(new RgssEventSummary(
                require(eventValue, "@id").intValue(),
                require(eventValue, "@x").intValue(),
                require(eventValue, "@y").intValue(),
                optionalText(eventValue.ivar("@name")),
                graphic == null ? 0 : optionalInt(graphic.ivar("@tile_id"), 0),
                graphic == null ? "" : optionalText(graphic.ivar("@character_name")),
                graphic == null ? 2 : optionalInt(graphic.ivar("@direction"), 2),
                graphic == null ? 0 : optionalInt(graphic.ivar("@pattern"), 0),
                pages
            ));
        }
        return summaries;
    }

    private List<RgssEventPageSummary> readPages(RgssMarshalValue event) {
        List<RgssEventPageSummary> pages = new ArrayList<>();
        RgssMarshalValue pagesValue = event.ivar("@pages");
        // A missing or non-array @pages yields an empty page list, which RgssEventSummary treats
        // as having no active page.
        if (pagesValue == null || pagesValue.type() != RgssMarshalType.ARRAY) {
            return pages;
        }

        for (RgssMarshalValue pageValue : pagesValue.arrayItems()) {
            // Non-page items are skipped, so positions in the returned list can differ from
            // positions in the source array.
            if (pageValue.type() != RgssMarshalType.OBJECT || !"RPG::Event::Page".equals(pageValue.className())) {
                continue;
            }
            RgssMarshalValue graphic = pageValue.ivar("@graphic");
            // The speed and frequency defaults of 3 are passed raw; the page constructor clamps
            // them into 1..6.
            pages.add(new RgssEventPageSummary(
                optionalInt(pageValue.ivar("@trigger"), 0),
                optionalBool(pageValue.ivar("@through"), false),
                optionalInt(pageValue.ivar("@move_type"), 0),
                optionalInt(pageValue.ivar("@move_speed"), 3),
                optionalInt(pageValue.ivar("@move_frequency"), 3),
                commandReader.readMoveRouteValue(pageValue.ivar("@move_route")),
                optionalBool(pageValue.ivar("@always_on_top"), false),
                readGraphic(graphic),
                readCondition(pageValue.ivar("@condition")),
                commandReader.readCommands(pageValue.ivar("@list"))
            ));
        }
        return pages;
    }

    private RgssEventGraphicSummary readGraphic(RgssMarshalValue graphic) {
        // A missing or non-object graphic maps to the shared empty graphic rather than to null.
        if (graphic == null || graphic.type() != RgssMarshalType.OBJECT) {
            return RgssEventGraphicSummary.EMPTY;
        }
        // Direction defaults to 2, opacity to 255 and blend type to 0 when those fields are nil or
        // absent.
        return new RgssEventGraphicSummary(
            optionalInt(graphic.ivar("@tile_id"), 0),
            optionalText(graphic.ivar("@character_name")),
            optionalInt(graphic.ivar("@direction"), 2),
            optionalInt(graphic.ivar("@pattern"), 0),
            optionalInt(graphic.ivar("@opacity"), 255),
            optionalInt(graphic.ivar("@blend_type"), 0)
        );
    }

    private RgssEventPageConditionSummary readCondition(RgssMarshalValue condition) {
        // A missing or non-object condition maps to the empty condition, which makes the page
        // count as having no condition.
        if (condition == null || condition.type() != RgssMarshalType.OBJECT) {
            return RgssEventPageConditionSummary.empty();
        }
        return new RgssEventPageConditionSummary(
            optionalBool(condition.ivar("@switch1_valid"), false),
            optionalInt(condition.ivar("@switch1_id"), 0),
            optionalBool(condition.ivar("@switch2_valid"), false),
            optionalInt(condition.ivar("@switch2_id"), 0),
            optionalBool(condition.ivar("@variable_valid"), false),
            optionalInt(condition.ivar("@variable_id"), 0),
            optionalInt(condition.ivar("@variable_value"), 0),
            optionalBool(condition.ivar("@self_switch_valid"), false),
            optionalText(condition.ivar("@self_switch_ch"))
        );
    }

    private RgssMarshalValue selectGraphic(RgssMarshalValue event) {
        RgssMarshalValue pagesValue = event.ivar("@pages");
        if (pagesValue == null || pagesValue.type() != RgssMarshalType.ARRAY) {
            return null;
        }

        // First page with a visible graphic wins; otherwise the last empty graphic seen.
        RgssMarshalValue fallback = null;
        for (RgssMarshalValue page : pagesValue.arrayItems()) {
            RgssMarshalValue graphic = page.ivar("@graphic");
            if (graphic == null) {
                continue;
            }
            // Pages without a @graphic field are ignored. A graphic counts as visible when its
            // tile id is positive or its character name is non-empty.
            int tileId = optionalInt(graphic.ivar("@tile_id"), 0);
            String character = optionalText(graphic.ivar("@character_name"));
            if (tileId > 0 || !character.isEmpty()) {
                return graphic;
            }
            fallback = graphic;
        }
        return fallback;
    }

    /**
     * Fails only when the field is absent; a field that is present with a nil value is returned as
     * is.
     */
    private static RgssMarshalValue require(RgssMarshalValue object, String field) throws IOException {
        RgssMarshalValue value = object.ivar(field);
        if (value == null) {
            throw new IOException("Missing field " + field + " in " + object.className());
        }
        return value;
    }

    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    private static int optionalInt(RgssMarshalValue value, int defaultValue) {
        // Unlike the map-info reader, this helper does not convert booleans; every non-nil value
        // goes to intValue.
        return value == null || value.type() == RgssMarshalType.NIL ? defaultValue : value.intValue();
    }

    private static List<Integer> optionalIntArray(RgssMarshalValue value) {
        // Non-array values give an empty list. Within an array only FIXNUM items are kept, so [1,
        // nil, 3] gives [1, 3].
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<Integer> values = new ArrayList<>();
        for (RgssMarshalValue item : value.arrayItems()) {
            if (item.type() == RgssMarshalType.FIXNUM) {
                values.add(item.intValue());
            }
        }
        return values;
    }

    private static boolean optionalBool(RgssMarshalValue value, boolean defaultValue) {
        // Every non-nil value goes to booleanValue, with no integer-to-boolean conversion.
        return value == null || value.type() == RgssMarshalType.NIL ? defaultValue : value.booleanValue();
    }

}
