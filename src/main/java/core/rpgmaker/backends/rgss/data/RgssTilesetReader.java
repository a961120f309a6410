/*
 * Reads a file whose root is an ARRAY of RPG::Tileset objects and builds an RgssTilesetCatalog.
 * One RgssDataReader serves for the file and one RgssTableReader for every table-valued field. NIL
 * array slots are skipped, and any other non-tileset item aborts the read. Each entry gathers its
 * image names into one list and parses its flag, priority and terrain tables, leaving a table null
 * when its field is absent.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class RgssTilesetReader {
    private final RgssDataReader dataReader = new RgssDataReader();
    private final RgssTableReader tableReader = new RgssTableReader();

    public RgssTilesetCatalog read(Path path) throws IOException {
        RgssMarshalValue root = dataReader.read(path);
        if (root.type() != RgssMarshalType.ARRAY) {
            throw new IOException("Expected tilesets array: " + path);
        }
        List<RgssTilesetEntry> entries = new ArrayList<RgssTilesetEntry>();
        // Entries keep the array's order, so when ids repeat, the catalog's byId finds the one
        // that comes first.
        for (RgssMarshalValue item : root.arrayItems()) {
            if (item.type() == RgssMarshalType.NIL) {
                continue;
            }
            if (item.type() != RgssMarshalType.OBJECT || !"RPG::Tileset".equals(item.className())) {
                throw new IOException("Unexpected tileset entry: " + item.scalarPreview());
            }
            entries.add(readEntry(item));
        }
        return new RgssTilesetCatalog(path, entries);
    }

    private RgssTilesetEntry readEntry(RgssMarshalValue value) throws IOException {
        // Names go in a fixed order: all of @tileset_names, then all of @autotile_names, then
        // @tileset_name if it is not empty. A NIL item inside either array adds an empty string.
        List<String> tileImageNames = new ArrayList<String>();
        RgssMarshalValue tilesetNames = value.ivar("@tileset_names");
        if (tilesetNames != null && tilesetNames.type() == RgssMarshalType.ARRAY) {
            for (RgssMarshalValue nameValue : tilesetNames.arrayItems()) {
                tileImageNames.add(optionalText(nameValue));
            }
        }
        RgssMarshalValue autotileNames = value.ivar("@autotile_names");
        if (autotileNames != null && autotileNames.type() == RgssMarshalType.ARRAY) {
            for (RgssMarshalValue nameValue : autotileNames.arrayItems()) {
                tileImageNames.add(optionalText(nameValue));
            }
        }
        String tilesetName = optionalText(value.ivar("@tileset_name"));
        if (!tilesetName.isEmpty()) {
            tileImageNames.add(tilesetName);
        }

        RgssMarshalValue flagsValue = value.ivar("@flags");
        // @passages is used only when @flags is absent. A @flags that is present but NIL is passed
        // on and makes the table reader throw.
        if (flagsValue == null) {
            flagsValue = value.ivar("@passages");
        }
        RgssMarshalValue prioritiesValue = value.ivar("@priorities");
        RgssMarshalValue terrainTagsValue = value.ivar("@terrain_tags");

        // An @id that is present but not a FIXNUM throws IllegalStateException, unlike the
        // IOException from require for an absent one.
        return new RgssTilesetEntry(
                require(value, "@id").intValue(),
                optionalText(value.ivar("@name")),
                tilesetName,
                tileImageNames,
                flagsValue == null ? null : tableReader.read(flagsValue),
                prioritiesValue == null ? null : tableReader.read(prioritiesValue),
                terrainTagsValue == null ? null : tableReader.read(terrainTagsValue)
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
}
