/*
 * Reads a common events data file and maps each RPG::CommonEvent with a positive id to an
 * RgssCommonEventSummary. Its @list is turned into commands by RgssEventCommandReader. Unlike the
 * actor reader, a non-Array root yields an empty map instead of an exception.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RgssCommonEventReader {
    private final RgssDataReader dataReader = new RgssDataReader();
    private final RgssEventCommandReader commandReader = new RgssEventCommandReader();

    public Map<Integer, RgssCommonEventSummary> read(Path commonEventsPath) throws IOException {
        RgssMarshalValue root = dataReader.read(commonEventsPath);
        // LinkedHashMap keeps file order. A repeated id overwrites the earlier summary but keeps
        // the position of the first insertion.
        Map<Integer, RgssCommonEventSummary> commonEvents = new LinkedHashMap<>();
        if (root.type() != RgssMarshalType.ARRAY) {
            return commonEvents;
        }
        for (RgssMarshalValue value : root.arrayItems()) {
            if (value.type() != RgssMarshalType.OBJECT || !"RPG::CommonEvent".equals(value.className())) {
                continue;
            }
            int id = optionalInt(value.ivar("@id"), 0);
            // Entries without an @id, or with a nil, zero or negative one, get no summary, because
            // ids key the map.
            if (id <= 0) {
                continue;
            }
            commonEvents.put(id, new RgssCommonEventSummary(
                    id,
                    optionalText(value.ivar("@name")),
                    optionalInt(value.ivar("@trigger"), 0),
                    optionalInt(value.ivar("@switch_id"), 0),
                    commandReader.readCommands(value.ivar("@list"))));
        }
        return commonEvents;
    }

    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    private static int optionalInt(RgssMarshalValue value, int fallback) {
        return value == null || value.type() == RgssMarshalType.NIL ? fallback : value.intValue();
    }
}
