/*
 * Reads a map-info data file into an insertion-ordered, read-only map from map id to
 * RgssMapInfoSummary. The root value may be a hash keyed by id or an array whose index serves as
 * the id; any other root type yields an empty map. Each entry passes through addMapInfo, which
 * keeps only RPG::MapInfo objects with a positive id. The optional* helpers turn missing or nil
 * fields into defaults.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalPair;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RgssMapInfoReader {
    private final RgssDataReader dataReader = new RgssDataReader();

    public Map<Integer, RgssMapInfoSummary> read(Path path) throws IOException {
        RgssMarshalValue value = dataReader.read(path);
        LinkedHashMap<Integer, RgssMapInfoSummary> map = new LinkedHashMap<Integer, RgssMapInfoSummary>();
        if (value.type() == RgssMarshalType.HASH) {
            for (RgssMarshalPair pair : value.hashPairs()) {
                // Hash keys go through optionalInt, so a nil key becomes 0 and is then dropped by
                // addMapInfo.
                addMapInfo(map, optionalInt(pair.key(), 0), pair.value());
            }
        } else if (value.type() == RgssMarshalType.ARRAY) {
            // The array index is the id, so the item at index 0 gets id 0 and is always skipped.
            int id = 0;
            for (RgssMarshalValue item : value.arrayItems()) {
                addMapInfo(map, id, item);
                id++;
            }
        }
        return Collections.unmodifiableMap(map);
    }

    private static void addMapInfo(Map<Integer, RgssMapInfoSummary> map, int id, RgssMarshalValue value) {
        // Entries with an id of 0 or below, null values, and objects of any other class are
        // dropped silently rather than failing the read.
        if (id <= 0 || value == null || value.type() != RgssMarshalType.OBJECT || !"RPG::MapInfo".equals(value.className())) {
            return;
        }
        // A repeated id replaces the earlier summary but keeps the earlier insertion position,
        // because the map is a LinkedHashMap.
        map.put(id, new RgssMapInfoSummary(
                id,
                optionalText(value.ivar("@name")),
                optionalInt(value.ivar("@parent_id"), 0),
                optionalInt(value.ivar("@order"), 0),
                optionalBool(value.ivar("@expanded"), false),
                optionalInt(value.ivar("@scroll_x"), 0),
                optionalInt(value.ivar("@scroll_y"), 0)));
    }

    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    private static int optionalInt(RgssMarshalValue value, int defaultValue) {
        if (value == null || value.type() == RgssMarshalType.NIL) {
            return defaultValue;
        }
        // Booleans map to 1 or 0, so a true/false field still yields an int; every other type goes
        // to intValue.
        return value.type() == RgssMarshalType.BOOLEAN ? value.booleanValue() ? 1 : 0 : value.intValue();
    }

    private static boolean optionalBool(RgssMarshalValue value, boolean defaultValue) {
        if (value == null || value.type() == RgssMarshalType.NIL) {
            return defaultValue;
        }
        // Non-boolean values count as true when their integer value is nonzero, so 1 gives true
        // and 0 gives false.
        return value.type() == RgssMarshalType.BOOLEAN ? value.booleanValue() : value.intValue() != 0;
    }
}
