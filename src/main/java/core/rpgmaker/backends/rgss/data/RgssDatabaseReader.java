/*
 * Loads one RGSS database file into summaries keyed by id. read gets the marshalled root from
 * RgssDataReader and requires it to be an Array. It keeps each Object entry whose class passes the
 * optional filter and flattens its instance variables into one RgssDatabaseEntrySummary, filling a
 * default for each missing or nil field so one record shape serves every database kind. Nested
 * structures (learnings, enemy actions, troop members, animation frames and timings, id sets) go
 * through helpers that each turn a missing or non-Array value into an empty list. Animation cell
 * data is decoded through RgssTableReader, and a failure there only empties that frame.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RgssDatabaseReader {
    /**
     * read and readAnimationFrame are the only users of these two readers; the class keeps no
     * other state between calls.
     */
    private final RgssDataReader dataReader = new RgssDataReader();
    private final RgssTableReader tableReader = new RgssTableReader();

    /**
     * Returns an unmodifiable map ordered by first appearance in the file. A null or empty
     * expectedClassName turns the class filter off, so every Object entry is kept. Throws
     * IOException when the root is not an Array, and errors from dataReader.read pass through
     * unchanged.
     */
    public Map<Integer, RgssDatabaseEntrySummary> read(Path path, String expectedClassName) throws IOException {
        RgssMarshalValue root = dataReader.read(path);
        if (root.type() != RgssMarshalType.ARRAY) {
            throw new IOException("Expected database Array: " + path);
        }
        // LinkedHashMap keeps file order; when two entries share an id, the later summary replaces
        // the earlier one but the key keeps its earlier position.
        Map<Integer, RgssDatabaseEntrySummary> entries = new LinkedHashMap<>();
        for (RgssMarshalValue item : root.arrayItems()) {
            // Non-Object items, nil placeholders among them, are skipped without using up an id.
            if (item.type() != RgssMarshalType.OBJECT
                    || (expectedClassName != null
                    && !expectedClassName.isEmpty()
                    && !expectedClassName.equals(item.className()))) {
                continue;
            }
            // An entry without @id takes the next number after the entries kept so far: with two
            // entries stored it becomes 3, and a later entry with an explicit @id of 3 would then
            // replace it.
            int id = optionalInt(item.ivar("@id"), entries.size() + 1);
            // The fallback id is always at least 1, so only an explicit @id of zero or below is
            // dropped here.
            if (id <= 0) {
                continue;
            }
            // Every field is read whatever the entry's class, so absent ones take their fallback:
            // 0 for numbers, the empty string for text and empty lists for collections. A boolean
            // ivar becomes 1 or 0 through optionalInt, and each stat tries the short name such as
            // @str before the @str_plus form.
            entries.put(id, new RgssDatabaseEntrySummary(
                    id,
                    item.className(),
                    optionalText(item.ivar("@name")),
                    optionalText(item.ivar("@description")),
                    optionalText(item.ivar("@icon_name")),
                    optionalText(item.ivar("@battler_name")),
                    optionalInt(item.ivar("@battler_hue"), 0),
                    optionalInt(item.ivar("@price"), 0),
                    optionalInt(item.ivar("@consumable"), 0),
                    optionalInt(item.ivar("@common_event_id"), 0),
                    optionalInt(item.ivar("@scope"), 0),
                    optionalInt(item.ivar("@occasion"), 0),
                    optionalInt(item.ivar("@parameter_type"), 0),
                    optionalInt(item.ivar("@parameter_points"), 0),
                    optionalInt(item.ivar("@recover_hp_rate"), 0),
                    optionalInt(item.ivar("@recover_hp"), 0),
                    optionalInt(item.ivar("@recover_sp_rate"), 0),
                    optionalInt(item.ivar("@recover_sp"), 0),
                    optionalInt(item.ivar("@hit"), 0),
                    optionalInt(item.ivar("@sp_cost"), 0),
                    optionalInt(item.ivar("@power"), 0),
                    optionalInt(item.ivar("@variance"), 0),
                    optionalInt(item.ivar("@atk_f"), 0),
                    optionalInt(item.ivar("@str_f"), 0),
                    optionalInt(item.ivar("@dex_f"), 0),
                    optionalInt(item.ivar("@agi_f"), 0),
                    optionalInt(item.ivar("@int_f"), 0),
                    optionalInt(item.ivar("@pdef_f"), 0),
                    optionalInt(item.ivar("@mdef_f"), 0),
                    optionalInt(item.ivar("@maxhp"), 0),
                    optionalInt(item.ivar("@maxsp"), 0),
                    optionalInt(item.ivar("@exp"), 0),
                    optionalInt(item.ivar("@gold"), 0),
                    optionalInt(item.ivar("@item_id"), 0),
                    optionalInt(item.ivar("@weapon_id"), 0),
                    optionalInt(item.ivar("@armor_id"), 0),
                    optionalInt(item.ivar("@treasure_prob"), 0),
                    readIntegerArray(item.ivar("@plus_state_set")),
                    readIntegerArray(item.ivar("@minus_state_set")),
                    optionalIntAny(item, 0, "@str", "@str_plus"),
                    optionalIntAny(item, 0, "@dex", "@dex_plus"),
                    optionalIntAny(item, 0, "@agi", "@agi_plus"),
                    optionalIntAny(item, 0, "@int", "@int_plus"),
                    optionalInt(item.ivar("@atk"), 0),
                    optionalInt(item.ivar("@pdef"), 0),
                    optionalInt(item.ivar("@mdef"), 0),
                    optionalInt(item.ivar("@eva"), 0),
                    optionalInt(item.ivar("@animation1_id"), 0),
                    optionalInt(item.ivar("@animation2_id"), 0),
                    optionalText(item.ivar("@animation_name")),
                    optionalInt(item.ivar("@animation_hue"), 0),
                    optionalInt(item.ivar("@frame_max"), 0),
                    readAnimationFrames(item.ivar("@frames")),
                    readAnimationTimings(item.ivar("@timings")),
                    readTroopMembers(item.ivar("@members")),
                    readEnemyActions(item.ivar("@actions")),
                    readIntegerArray(item.ivar("@weapon_set")),
                    readIntegerArray(item.ivar("@armor_set")),
                    readClassLearnings(item.ivar("@learnings"))));
        }
        // Callers get a read-only view of the map built here.
        return Collections.unmodifiableMap(entries);
    }

    private List<RgssDatabaseEntrySummary.ClassLearning> readClassLearnings(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<RgssDatabaseEntrySummary.ClassLearning> learnings = new ArrayList<>();
        for (RgssMarshalValue item : value.arrayItems()) {
            if (item == null || item.type() != RgssMarshalType.OBJECT) {
                continue;
            }
            int skillId = optionalInt(item.ivar("@skill_id"), 0);
            if (skillId <= 0) {
                continue;
            }
            learnings.add(new RgssDatabaseEntrySummary.ClassLearning(
                    optionalInt(item.ivar("@level"), 1),
                    skillId));
        }
        return learnings;
    }

    /**
     * Builds one EnemyAction for each Object item in source order; nothing is filtered beyond the
     * type check, so an action with every ivar missing still appears with all zeros.
     */
    private List<RgssDatabaseEntrySummary.EnemyAction> readEnemyActions(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<RgssDatabaseEntrySummary.EnemyAction> actions = new ArrayList<>();
        for (RgssMarshalValue item : value.arrayItems()) {
            if (item == null || item.type() != RgssMarshalType.OBJECT) {
                continue;
            }
            actions.add(new RgssDatabaseEntrySummary.EnemyAction(
                    optionalInt(item.ivar("@kind"), 0),
                    optionalInt(item.ivar("@basic"), 0),
                    optionalInt(item.ivar("@skill_id"), 0),
                    optionalInt(item.ivar("@condition_turn_a"), 0),
                    optionalInt(item.ivar("@condition_turn_b"), 0),
                    optionalInt(item.ivar("@condition_hp"), 0),
                    optionalInt(item.ivar("@condition_level"), 0),
                    optionalInt(item.ivar("@condition_switch_id"), 0),
                    optionalInt(item.ivar("@rating"), 0)));
        }
        return actions;
    }

    /**
     * Keeps only positive values, in order and with duplicates. For items [nil, 3, 0, 5] the nil
     * maps to the fallback 0 and is dropped along with the 0, giving [3, 5]. A true boolean counts
     * as 1 and is kept.
     */
    private static List<Integer> readIntegerArray(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<Integer> integers = new ArrayList<>();
        for (RgssMarshalValue item : value.arrayItems()) {
            int integer = optionalInt(item, 0);
            if (integer > 0) {
                integers.add(integer);
            }
        }
        return integers;
    }

    /**
     * hidden and immortal are true when the ivar is a true boolean or any nonzero integer, and
     * false when absent or nil.
     */
    private List<RgssDatabaseEntrySummary.TroopMember> readTroopMembers(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<RgssDatabaseEntrySummary.TroopMember> members = new ArrayList<>();
        for (RgssMarshalValue item : value.arrayItems()) {
            if (item == null || item.type() != RgssMarshalType.OBJECT) {
                continue;
            }
            members.add(new RgssDatabaseEntrySummary.TroopMember(
                    optionalInt(item.ivar("@enemy_id"), 0),
                    optionalInt(item.ivar("@x"), 0),
                    optionalInt(item.ivar("@y"), 0),
                    optionalInt(item.ivar("@hidden"), 0) != 0,
                    optionalInt(item.ivar("@immortal"), 0) != 0));
        }
        return members;
    }

    /**
     * Adds one entry per source frame, using an empty list for each unreadable frame, so index i
     * of the result still matches frame i of the source array.
     */
    private List<List<RgssDatabaseEntrySummary.AnimationCell>> readAnimationFrames(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<List<RgssDatabaseEntrySummary.AnimationCell>> frames = new ArrayList<>();
        for (RgssMarshalValue frame : value.arrayItems()) {
            frames.add(readAnimationFrame(frame));
        }
        return frames;
    }

    private List<RgssDatabaseEntrySummary.AnimationCell> readAnimationFrame(RgssMarshalValue frame) {
        if (frame == null || frame.type() != RgssMarshalType.OBJECT) {
            return Collections.emptyList();
        }
        int cellMax = Math.max(0, optionalInt(frame.ivar("@cell_max"), 0));
        RgssMarshalValue cellData = frame.ivar("@cell_data");
        if (cellMax <= 0 || cellData == null || cellData.type() != RgssMarshalType.USER_DEFINED) {
            return Collections.emptyList();
        }
        try {
            RgssTable table = tableReader.read(cellData);
            // rows is at least 1, so a table reporting ySize 0 still gets row 0 read. Properties
            // at or beyond rows use their fallback: with ySize 3, rows 0 to 2 come from the table
            // and rows 3 to 7 take 100, 0, 0, 255 and 0.
            int rows = Math.max(1, table.ySize());
            List<RgssDatabaseEntrySummary.AnimationCell> cells = new ArrayList<>();
            // The cell count is capped by both @cell_max and the table width, so a table narrower
            // than @cell_max yields fewer cells instead of indexing past its width.
            for (int index = 0; index < Math.min(cellMax, table.xSize()); index++) {
                cells.add(new RgssDatabaseEntrySummary.AnimationCell(
                        unsignedCellValue(table, index, 0, rows, 0),
                        signedCellValue(table, index, 1, rows, 0),
                        signedCellValue(table, index, 2, rows, 0),
                        unsignedCellValue(table, index, 3, rows, 100),
                        signedCellValue(table, index, 4, rows, 0),
                        unsignedCellValue(table, index, 5, rows, 0),
                        unsignedCellValue(table, index, 6, rows, 255),
                        unsignedCellValue(table, index, 7, rows, 0)));
            }
            return cells;
        } catch (IOException | RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Gives the raw table value for one cell and property row, or the fallback when the table has
     * fewer rows than that property needs.
     */
    private static int unsignedCellValue(RgssTable table, int index, int row, int rows, int fallback) {
        if (row >= rows) {
            return fallback;
        }
        return table.tileId(index, row, 0);
    }

    // Table cells are stored as unsigned 16-bit values; reinterpret as signed.
    private static int signedCellValue(RgssTable table, int index, int row, int rows, int fallback) {
        // For example, a stored 0xFFF6 (65526) becomes -10 and 0x7FFF stays 32767; fallbacks below
        // 0x8000 pass through unchanged.
        int value = unsignedCellValue(table, index, row, rows, fallback);
        return value >= 0x8000 ? value - 0x10000 : value;
    }

    private List<RgssDatabaseEntrySummary.AnimationTiming> readAnimationTimings(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.ARRAY) {
            return Collections.emptyList();
        }
        List<RgssDatabaseEntrySummary.AnimationTiming> timings = new ArrayList<>();
        for (RgssMarshalValue item : value.arrayItems()) {
            if (item == null || item.type() != RgssMarshalType.OBJECT) {
                continue;
            }
            timings.add(new RgssDatabaseEntrySummary.AnimationTiming(
                    optionalInt(item.ivar("@frame"), 0),
                    readAudioFile(item.ivar("@se")),
                    optionalInt(item.ivar("@flash_scope"), 0),
                    readColor(item.ivar("@flash_color")),
                    optionalInt(item.ivar("@flash_duration"), 0),
                    optionalInt(item.ivar("@condition"), 0)));
        }
        return timings;
    }

    /**
     * A missing or non-Object sound gives an empty name with volume and pitch of 100, the same
     * defaults that missing ivars get on a sound that is present.
     */
    private static RgssAudioFileSummary readAudioFile(RgssMarshalValue value) {
        if (value == null || value.type() != RgssMarshalType.OBJECT) {
            return new RgssAudioFileSummary("", 100, 100);
        }
        return new RgssAudioFileSummary(
                optionalText(value.ivar("@name")),
                optionalInt(value.ivar("@volume"), 100),
                optionalInt(value.ivar("@pitch"), 100));
    }

    private static RgssColorToneSummary readColor(RgssMarshalValue value) {
        if (value == null) {
            return new RgssColorToneSummary(0, 0, 0, 0);
        }
        return new RgssColorToneSummary(
                optionalNumber(value.ivar("@red"), 0),
                optionalNumber(value.ivar("@green"), 0),
                optionalNumber(value.ivar("@blue"), 0),
                optionalNumber(value.ivar("@alpha"), 0));
    }

    /**
     * Nil or absent text becomes the empty string.
     */
    private static String optionalText(RgssMarshalValue value) {
        return value == null || value.type() == RgssMarshalType.NIL ? "" : value.textValue();
    }

    /**
     * Unlike the copy in RgssEventCommandReader, booleans map to 1 or 0 here; any other non-nil
     * type goes to intValue as it is.
     */
    private static int optionalInt(RgssMarshalValue value, int fallback) {
        if (value == null || value.type() == RgssMarshalType.NIL) {
            return fallback;
        }
        if (value.type() == RgssMarshalType.BOOLEAN) {
            return value.booleanValue() ? 1 : 0;
        }
        return value.intValue();
    }

    // Returns the first present, non-nil ivar among the given names.
    private static int optionalIntAny(RgssMarshalValue object, int fallback, String... names) {
        // Null or blank names are skipped. With names @str and @str_plus, an entry holding only
        // @str_plus reads that value, and an entry holding neither returns the fallback.
        if (object == null || names == null) {
            return fallback;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            RgssMarshalValue value = object.ivar(name);
            if (value == null || value.type() == RgssMarshalType.NIL) {
                continue;
            }
            return optionalInt(value, fallback);
        }
        return fallback;
    }

    /**
     * Math.round rounds halves upward, so 127.5 becomes 128 and -0.5 becomes 0; this is how color
     * channels become ints.
     */
    private static int optionalNumber(RgssMarshalValue value, int fallback) {
        if (value == null || value.type() == RgssMarshalType.NIL) {
            return fallback;
        }
        return (int) Math.round(value.numericValue());
    }
}
