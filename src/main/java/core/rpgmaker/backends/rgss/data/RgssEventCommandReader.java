/*
 * Converts marshalled RGSS event command lists into RgssEventCommandSummary objects whose
 * parameters are plain Java values. readCommands keeps each RPG::EventCommand object and passes
 * its @parameters to readCommandParameters. That method maps integers, booleans, nil, strings and
 * symbols to Integer, Boolean, null and String, and nested arrays to lists. Move routes, move
 * commands, audio files, colors and tones become summary types, and each move command sends its
 * own parameters back through the same mapping. Anything it does not recognise is kept as its
 * scalarPreview, so parameter positions stay aligned with the source.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class RgssEventCommandReader {
    /**
     * Returns a new mutable list, empty when the value is missing or not an Array. Items that are
     * not RPG::EventCommand objects are dropped, so list positions can differ from source
     * positions.
     */
    public List<RgssEventCommandSummary> readCommands(RgssMarshalValue listValue) {
        List<RgssEventCommandSummary> commands = new ArrayList<>();
        if (listValue == null || listValue.type() != RgssMarshalType.ARRAY) {
            return commands;
        }
        for (RgssMarshalValue commandValue : listValue.arrayItems()) {
            if (commandValue.type() != RgssMarshalType.OBJECT
                    || !"RPG::EventCommand".equals(commandValue.className())) {
                continue;
            }
            commands.add(new RgssEventCommandSummary(
                    optionalInt(commandValue.ivar("@code"), 0),
                    optionalInt(commandValue.ivar("@indent"), 0),
                    readCommandParameters(commandValue.ivar("@parameters"))));
        }
        return commands;
    }

    /**
     * Each source parameter adds exactly one element, nil included as null, so index i here is
     * parameter i; the index-based accessors on RgssEventCommandSummary depend on this.
     */
    private List<Object> readCommandParameters(RgssMarshalValue value) {
        List<Object> parameters = new ArrayList<>();
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return parameters;
        }
        for (RgssMarshalValue parameter : value.arrayItems()) {
            switch (parameter.type()) {
                case ARRAY -> parameters.add(readArrayParameter(parameter));
                case OBJECT -> {
                    if ("RPG::MoveRoute".equals(parameter.className())) {
                        parameters.add(readMoveRoute(parameter));
                    } else if ("RPG::MoveCommand".equals(parameter.className())) {
                        parameters.add(readMoveCommand(parameter));
                    } else if ("RPG::AudioFile".equals(parameter.className())) {
                        parameters.add(readAudioFile(parameter));
                    } else if ("Tone".equals(parameter.className()) || "Color".equals(parameter.className())) {
                        parameters.add(readColorTone(parameter));
                    } else {
                        parameters.add(parameter.scalarPreview());
                    }
                }
                // A Color or Tone stored as a user-defined dump carries raw bytes instead of
                // ivars, so it needs the byte decoder instead of readColorTone.
                case USER_DEFINED -> {
                    if ("Tone".equals(parameter.className()) || "Color".equals(parameter.className())) {
                        parameters.add(readUserDefinedColorTone(parameter));
                    } else {
                        parameters.add(parameter.scalarPreview());
                    }
                }
                case FIXNUM -> parameters.add(parameter.intValue());
                case BOOLEAN -> parameters.add(parameter.booleanValue());
                case NIL -> parameters.add(null);
                case STRING, SYMBOL -> parameters.add(parameter.textValue());
                default -> parameters.add(parameter.scalarPreview());
            }
        }
        return parameters;
    }

    /**
     * Elements of nested arrays get only the scalar mappings; an Object inside an array is not
     * decoded into a summary and falls through to scalarPreview.
     */
    private List<Object> readArrayParameter(RgssMarshalValue arrayValue) {
        List<Object> values = new ArrayList<>();
        for (RgssMarshalValue item : arrayValue.arrayItems()) {
            switch (item.type()) {
                case ARRAY -> values.add(readArrayParameter(item));
                case FIXNUM -> values.add(item.intValue());
                case BOOLEAN -> values.add(item.booleanValue());
                case NIL -> values.add(null);
                case STRING, SYMBOL -> values.add(item.textValue());
                default -> values.add(item.scalarPreview());
            }
        }
        return values;
    }

    /**
     * Gives other classes the same move route decoding used for command parameters.
     */
    public RgssMoveRouteSummary readMoveRouteValue(RgssMarshalValue value) {
        return readMoveRoute(value);
    }

    private RgssMoveRouteSummary readMoveRoute(RgssMarshalValue value) {
        List<RgssMoveCommandSummary> commands = new ArrayList<>();
        RgssMarshalValue list = value.ivar("@list");
        if (list != null && list.type() == RgssMarshalType.ARRAY) {
            for (RgssMarshalValue command : list.arrayItems()) {
                if (command.type() == RgssMarshalType.OBJECT && "RPG::MoveCommand".equals(command.className())) {
                    commands.add(readMoveCommand(command));
                }
            }
        }
        return new RgssMoveRouteSummary(
                optionalBool(value.ivar("@repeat"), false),
                optionalBool(value.ivar("@skippable"), true),
                commands);
    }

    private RgssMoveCommandSummary readMoveCommand(RgssMarshalValue value) {
        return new RgssMoveCommandSummary(
                optionalInt(value.ivar("@code"), 0),
                readCommandParameters(value.ivar("@parameters")));
    }

    /**
     * Unlike the database reader's version, this expects a non-null value; the parameter switch
     * calls it only for RPG::AudioFile objects.
     */
    private RgssAudioFileSummary readAudioFile(RgssMarshalValue value) {
        return new RgssAudioFileSummary(
                optionalText(value.ivar("@name")),
                optionalInt(value.ivar("@volume"), 100),
                optionalInt(value.ivar("@pitch"), 100));
    }

    private RgssColorToneSummary readColorTone(RgssMarshalValue value) {
        int alpha = "Color".equals(value.className())
                ? optionalNumber(value.ivar("@alpha"), 0)
                : optionalNumber(value.ivar("@gray"), 0);
        return new RgssColorToneSummary(
                optionalNumber(value.ivar("@red"), 0),
                optionalNumber(value.ivar("@green"), 0),
                optionalNumber(value.ivar("@blue"), 0),
                alpha);
    }

    // User-defined Color/Tone dumps hold four little-endian doubles.
    private RgssColorToneSummary readUserDefinedColorTone(RgssMarshalValue value) {
        // Fewer than 32 bytes, the size of four 8-byte doubles, gives an all-zero summary, and
        // bytes past the first 32 are ignored. Each double is rounded to the nearest int, so 255.0
        // gives 255 and -68.4 gives -68.
        byte[] bytes = value.bytes();
        if (bytes.length < 32) {
            return new RgssColorToneSummary(0, 0, 0, 0);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return new RgssColorToneSummary(
                (int) Math.round(buffer.getDouble()),
                (int) Math.round(buffer.getDouble()),
                (int) Math.round(buffer.getDouble()),
                (int) Math.round(buffer.getDouble()));
    }

    /**
     * Unlike RgssDatabaseReader's optionalInt, this has no boolean case; any non-nil type goes
     * straight to intValue.
     */
    private static int optionalInt(RgssMarshalValue value, int fallback) {
        return value == null || value.type() == RgssMarshalType.NIL ? fallback : value.intValue();
    }

    private static int optionalNumber(RgssMarshalValue value, int fallback) {
        if (value == null || value.type() == RgssMarshalType.NIL) {
            return fallback;
        }
        return (int) Math.round(value.numericValue());
    }

    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    /**
     * Absent or nil gives the fallback; any other type goes straight to booleanValue.
     */
    private static boolean optionalBool(RgssMarshalValue value, boolean fallback) {
        return value == null || value.type() == RgssMarshalType.NIL ? fallback : value.booleanValue();
    }
}
