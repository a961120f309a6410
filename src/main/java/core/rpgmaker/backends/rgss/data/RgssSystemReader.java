/*
 * Reads one data file through RgssDataReader and turns its root into an RgssSystemSummary; the
 * root must be an OBJECT of class RPG::System. Text fields and the title music are optional and
 * fall back to empty text or a default audio summary. The three start fields are required. The
 * helpers treat an absent field and a NIL field the same way.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;

public final class RgssSystemReader {
    private final RgssDataReader dataReader = new RgssDataReader();

    /**
     * Throws IOException for a wrong root or an absent start field. A start field that is present
     * but not a FIXNUM throws IllegalStateException from intValue instead.
     */
    public RgssSystemSummary summarize(Path path) throws IOException {
        RgssMarshalValue system = dataReader.read(path);
        if (system.type() != RgssMarshalType.OBJECT || !"RPG::System".equals(system.className())) {
            throw new IOException("Expected RPG::System root: " + path);
        }
        return new RgssSystemSummary(
                path,
                optionalText(system.ivar("@game_title")),
                optionalText(system.ivar("@title_name")),
                optionalText(system.ivar("@windowskin_name")),
                optionalAudioFile(system.ivar("@title_bgm")),
                require(system, "@start_map_id").intValue(),
                require(system, "@start_x").intValue(),
                require(system, "@start_y").intValue()
        );
    }

    private static RgssMarshalValue require(RgssMarshalValue value, String name) throws IOException {
        RgssMarshalValue found = value.ivar(name);
        if (found == null) {
            throw new IOException("Missing field " + name + " in " + value.className());
        }
        return found;
    }

    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    /**
     * A value that is absent or not an RPG::AudioFile object yields name "" with volume and pitch
     * 100. Inside a valid one, each absent or NIL field takes that same default.
     */
    private static core.rpgmaker.backends.rgss.data.RgssAudioFileSummary optionalAudioFile(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.OBJECT || !"RPG::AudioFile".equals(value.className())) {
            return new core.rpgmaker.backends.rgss.data.RgssAudioFileSummary("", 100, 100);
        }
        return new core.rpgmaker.backends.rgss.data.RgssAudioFileSummary(
                optionalText(value.ivar("@name")),
                optionalInt(value.ivar("@volume"), 100),
                optionalInt(value.ivar("@pitch"), 100)
        );
    }

    private static int optionalInt(RgssMarshalValue value, int defaultValue) {
        return value == null || value.type() == RgssMarshalType.NIL ? defaultValue : value.intValue();
    }
}
