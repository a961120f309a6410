/*
 * Builds JSON snapshots of the library's games and their save slots. games and saves each walk the
 * repository metadata. saves hands each game to savesFor, which looks the game up again and reads
 * slots from the default save storage and from one storage per core binding. bindingJson turns a
 * binding into the engine object attached to bound slots.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.LibraryRepository
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.allowsSaveStates
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ExtensionDataSnapshots(
    private val library: LibraryRepository,
    private val saves: SaveStorage,
) {
    suspend fun games(): JsonArray = buildJsonArray {
        library.metadata().forEach { game ->
            add(buildJsonObject {
                put("id", game.id.value)
                put("title", game.title)
                put("systemId", game.systemId)
                put("kind", "local")
                put("romHash", game.id.value)
                // A missing cover slot is written as an explicit JSON null, so the key is present
                // on every entry.
                put("coverSlot", game.coverSlot?.let { JsonPrimitive(it) } ?: JsonNull)
            })
        }
    }

    suspend fun savesFor(id: String): JsonArray = buildJsonArray {
        // An unknown id, or a game without save states, gives an empty array rather than an error.
        val game = library.find(GameId(id)) ?: return@buildJsonArray
        if (!game.allowsSaveStates()) return@buildJsonArray
        // A null binding stands for the default storage without an engine.
        val bindings = buildList {
            // Putting null first lists default-storage slots before the slots of any binding.
            add(null)
            addAll(saves.bindings(game.id))
        }
        bindings.forEach { binding ->
            val storage = binding?.let { saves.forBinding(it) } ?: saves
            storage.slots(game.id).forEach { slot ->
                val suffix = binding?.let { ":${it.engineId}:${it.stateCompatibilityId}" }.orEmpty()
                add(buildJsonObject {
                    put("id", "$id:$slot$suffix")
                    put("gameId", id)
                    put("slot", slot)
                    put("hasThumbnail", storage.hasThumbnail(game.id, slot))
                    if (binding != null) put("engine", bindingJson(binding))
                })
            }
        }
    }

    suspend fun saves(): JsonArray = buildJsonArray {
        // savesFor repeats the lookup and the save-state check for each game, and its result is
        // appended in library order.
        library.metadata().filter { it.allowsSaveStates() }.forEach { game -> addAll(savesFor(game.id.value)) }
    }

    private fun bindingJson(b: CoreBinding): JsonObject = buildJsonObject {
        put("engineId", b.engineId)
        put("releaseCode", b.releaseCode)
        put("stateCompatibilityId", b.stateCompatibilityId)
        put("storageCompatibilityId", b.storageCompatibilityId)
        put("external", b.external)
    }
}
