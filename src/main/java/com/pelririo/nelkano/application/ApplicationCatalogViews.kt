/*
 * Turns game descriptors and saved games into JSON rows, serves slices of those rows, and maps
 * rows sent back onto the original domain objects. games and saves build the row arrays. page cuts
 * one slice by offset and limit, capped by row count and encoded size. read fetches such slices
 * through a callback until an empty one arrives. projectGames and projectSaves accept rows only if
 * each one matches a known original exactly once, and they return results in row order.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ApplicationCatalogViews {
    /**
     * Serves as page's default and maximum limit, the limit that read requests, and the largest
     * page size that read accepts.
     */
    const val PAGE_SIZE = 128

    /**
     * Both id and romHash carry the descriptor id, and a missing coverSlot is written as an
     * explicit JSON null.
     */
    fun games(values: List<GameDescriptor>) =
        JsonArray(values.map { value ->
            buildJsonObject {
                put("id", value.id.value)
                put("title", value.title)
                put("systemId", value.systemId)
                put("kind", "local")
                put("romHash", value.id.value)
                put("coverSlot", value.coverSlot?.let(::JsonPrimitive) ?: JsonNull)
            }
        })

    /**
     * The row id joins the game id and the slot, e.g. "g1:3"; an external binding appends its
     * engine id and state compatibility id, e.g. "g1:3:e:s", and adds an engine object.
     */
    fun saves(values: List<SavedGame>) =
        JsonArray(values.map { value ->
            val binding = value.binding
            // binding is nullable, so this check and the one below compare with true to treat a
            // null binding as not external.
            val suffix = if (binding?.external == true) {
                ":${binding.engineId}:${binding.stateCompatibilityId}"
            } else {
                ""
            }
            buildJsonObject {
                put("id", "${value.game.id.value}:${value.slot}$suffix")
                put("gameId", value.game.id.value)
                put("slot", value.slot)
                put("hasThumbnail", value.thumbnail != null)
                if (binding?.external == true) {
                    putJsonObject("engine") {
                        put("engineId", binding.engineId)
                        put("releaseCode", binding.releaseCode)
                        put("external", true)
                        put("stateCompatibilityId", binding.stateCompatibilityId)
                        put("storageCompatibilityId", binding.storageCompatibilityId)
                    }
                }
            }
        })

    /**
     * With no args every value is returned; otherwise args must hold exactly one object using only
     * the offset and limit keys, or require throws IllegalArgumentException.
     */
    fun page(values: JsonArray, args: JsonArray): JsonArray {
        if (args.isEmpty()) return values
        require(args.size == 1)
        val args = args[0].jsonObject
        require(args.keys.all { it in setOf("offset", "limit") })
        // A missing key yields the default, a quoted value fails require, and a non-integer number
        // such as 1.5 fails with catalog-page-integer.
        fun integer(
            name: String,
            default: Int,
        ) = args[name]?.jsonPrimitive?.let { value ->
            require(!value.isString)
            value.intOrNull ?: error("catalog-page-integer")
        } ?: default
        val offset = integer("offset", 0)
        val limit = integer("limit", PAGE_SIZE)
        require(offset >= 0)
        require(limit in 1..PAGE_SIZE)
        // An offset past the end gives an empty page, which read takes as the end of the data.
        if (offset >= values.size) return JsonArray(emptyList())
        val selected = ArrayList<JsonElement>()
        // Encoded size of the resulting array: brackets plus each row and its separator.
        var bytes = 2
        // Long arithmetic keeps offset plus limit from overflowing; offset 10, limit 128 and 50
        // values visit indices 10 until 50.
        for (index in offset until minOf(values.size.toLong(), offset.toLong() + limit).toInt()) {
            val row = values[index]
            bytes += row.toString().encodeToByteArray().size + 1
            // The cap is 81920 bytes: with rows of 30000 bytes the count goes 30003, 60004, 90005,
            // so two rows are returned; a first row that is too large throws catalog-item-size
            // instead of yielding an empty page.
            if (bytes > 80 * 1024) {
                require(selected.isNotEmpty()) { "catalog-item-size" }
                break
            }
            selected += row
        }
        return JsonArray(selected)
    }

    /**
     * Each request asks for the next slice from the number of rows gathered so far, so pages are
     * read in order; a response that is not an array throws.
     */
    suspend fun read(
        maximum: Int,
        call: suspend (JsonArray) -> JsonElement,
    ): JsonArray {
        val values = ArrayList<JsonElement>()
        while (true) {
            val response = call(
                JsonArray(
                    listOf(
                        buildJsonObject {
                            put("offset", values.size)
                            put("limit", PAGE_SIZE)
                        },
                    ),
                ),
            ).jsonArray
            // Long addition avoids overflow, and exceeding maximum by even one row aborts the
            // whole read.
            require(response.size <= PAGE_SIZE && values.size.toLong() + response.size <= maximum) {
                "catalog-replacement-page-limit"
            }
            if (response.isEmpty()) return JsonArray(values)
            values.addAll(response)
        }
    }

    /**
     * The rows' order and subset decide the result; only the title comes from the row, and it must
     * be a string of 1 to 1024 characters.
     */
    fun projectGames(original: List<GameDescriptor>, rows: JsonArray): List<GameDescriptor> {
        val byId = original.associateBy { it.id.value }
        val seen = LinkedHashSet<String>()
        return rows.map { element ->
            val row = element.jsonObject
            val id = row.string("id")
            require(seen.add(id)) { "catalog-replacement-duplicate" }
            val descriptor = byId[id] ?: error("catalog-resource-unavailable")
            // This compares JSON elements, so a missing, numeric or changed systemId fails.
            require(row["systemId"] == JsonPrimitive(descriptor.systemId)) { "catalog-system-identity" }
            descriptor.copy(title = row.string("title").also { require(it.length in 1..1024) })
        }
    }

    /**
     * Rows are matched through keys rebuilt from saves(original), so both sides derive them the
     * same way; the row id and hasThumbnail are never checked.
     */
    fun projectSaves(
        original: List<SavedGame>,
        games: List<GameDescriptor>,
        rows: JsonArray,
    ): List<SavedGame> {
        val gamesById = games.associateBy { it.id }
        // zip pairs each generated row with its source save, and associateBy keeps the last pair
        // for duplicate keys.
        val byKey = saves(original).zip(original).associateBy { (row, _) -> projectSavesKey(row.jsonObject) }
        val seen = LinkedHashSet<String>()
        return rows.map { element ->
            val key = projectSavesKey(element.jsonObject)
            require(seen.add(key)) { "catalog-replacement-duplicate" }
            val current = byKey[key]?.second ?: error("catalog-save-unavailable")
            // A game missing from games keeps the save's original descriptor.
            current.copy(game = gamesById[current.game.id] ?: current.game)
        }
    }

    // Identifies a save row by game, slot and, for external engines, its compatibility ids.
    private fun projectSavesKey(row: JsonObject): String {
        val id = row.string("gameId")
        val slot = row.getValue("slot").jsonPrimitive
        // The slot must be an unquoted number from 0 to 6; a null intOrNull fails the range check.
        require(!slot.isString && slot.intOrNull in 0..6)
        val engine = row["engine"]?.takeUnless { it == JsonNull }?.jsonObject
        // The NUL separator stops fields from running together; without an engine the last three
        // parts become the text "null".
        return listOf(
            id,
            slot.content,
            engine?.string("engineId"),
            engine?.string("stateCompatibilityId"),
            engine?.string("storageCompatibilityId"),
        ).joinToString("\u0000")
    }

    /**
     * A missing key throws NoSuchElementException, a non-primitive value throws, and an unquoted
     * value fails require.
     */
    private fun JsonObject.string(name: String) = getValue(name).jsonPrimitive.also { require(it.isString) }.content
}
