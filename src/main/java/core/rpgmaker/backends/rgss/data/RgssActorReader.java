/*
 * Reads an actors data file through RgssDataReader and keeps only the RPG::Actor objects in its
 * root array. Each one becomes an RgssActorSummary, with fixed defaults wherever a field is
 * missing or nil. The @parameters Table is decoded by RgssTableReader. firstPlayable builds on
 * read and returns the first actor that has a character graphic.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssActorReader {
    private final RgssDataReader dataReader = new RgssDataReader();
    private final RgssTableReader tableReader = new RgssTableReader();

    public List<RgssActorSummary> read(Path actorsPath) throws IOException {
        RgssMarshalValue root = dataReader.read(actorsPath);
        if (root.type() != RgssMarshalType.ARRAY) {
            throw new IOException("Expected actors Array: " + actorsPath);
        }
        List<RgssActorSummary> actors = new ArrayList<>();
        for (RgssMarshalValue value : root.arrayItems()) {
            // Skipped entries do not grow actors, so they do not shift the id fallback of later
            // actors.
            if (value.type() != RgssMarshalType.OBJECT || !"RPG::Actor".equals(value.className())) {
                continue;
            }
            actors.add(new RgssActorSummary(
                    optionalInt(value.ivar("@id"), actors.size() + 1),
                    optionalText(value.ivar("@name")),
                    optionalText(value.ivar("@character_name")),
                    optionalInt(value.ivar("@character_hue"), 0),
                    optionalInt(value.ivar("@class_id"), 0),
                    optionalInt(value.ivar("@initial_level"), 1),
                    optionalInt(value.ivar("@final_level"), 99),
                    readParameters(value.ivar("@parameters")),
                    optionalInt(value.ivar("@weapon_id"), 0),
                    optionalInt(value.ivar("@armor1_id"), 0),
                    optionalInt(value.ivar("@armor2_id"), 0),
                    optionalInt(value.ivar("@armor3_id"), 0),
                    optionalInt(value.ivar("@armor4_id"), 0)));
        }
        return Collections.unmodifiableList(actors);
    }

    /**
     * Reads and parses the whole file again on every call. Returns null when no actor has a
     * non-empty character name, including when the array holds no actors.
     */
    public RgssActorSummary firstPlayable(Path actorsPath) throws IOException {
        for (RgssActorSummary actor : read(actorsPath)) {
            if (!actor.characterName().isEmpty()) {
                return actor;
            }
        }
        return null;
    }

    private RgssTable readParameters(RgssMarshalValue value) throws IOException {
        if (value == null || value.type() != RgssMarshalType.USER_DEFINED || !"Table".equals(value.className())) {
            return null;
        }
        return tableReader.read(value);
    }

    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    /**
     * A missing ivar and an explicit nil both yield the fallback.
     */
    private static int optionalInt(RgssMarshalValue value, int fallback) {
        return value == null || value.type() == RgssMarshalType.NIL ? fallback : value.intValue();
    }
}
