/*
 * Dispatches library and save method calls by name: capturing a screenshot of the active session,
 * listing or removing a game's captures, choosing its cover, and paging the game and save
 * catalogs. Any other method goes to the player callback. Capture reads the session state before
 * and after the suspending image grab. Capture and cover edits refresh the game from the library
 * and hand it to the saved-games owner before answering true.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.GameCapture
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.LibraryRepository
import com.pelririo.nelkano.domain.SaveStorage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class GameArtworkOperations(
    private val images: SaveStorage,
    private val repository: LibraryRepository,
    private val library: LibraryOwner,
    private val savedGames: SaveLibraryOwner,
    private val player: suspend (String, JsonArray) -> JsonElement,
    private val sessions: SessionOwner,
    private val media: SessionMediaOperations,
) {
    suspend fun call(method: String, args: JsonArray): JsonElement {
        if (method == "library.capture") {
            // Capturing needs an active session; any other state fails with session-unavailable.
            val state = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
            // The arguments must refer to the current session before anything is grabbed.
            SessionServiceArguments.requireReference(args, state.session, 1)
            val session = state.session
            // Only dual-screen cores use the presentation's screen mode, falling back to 0 when
            // there is no presentation; every other core captures screen 0.
            val captureScreen = if (state.capabilities.contains(CoreCapability.DUAL_SCREEN)) {
                state.presentation?.screenMode ?: 0
            } else {
                0
            }
            val image = media.capturePlayerImage(
                session,
                captureScreen,
            )
            // The grab suspends, so the session may have ended or been replaced meanwhile; the
            // image is then dropped as stale rather than stored under the old game.
            if ((sessions.state.value as? SessionState.Active)?.session != session) error("stale-session")
            requireNotNull(repository.find(state.game.id)) { "game-not-found" }
            val capture = images.capture(state.game.id, image)
            sessions.captureSaved(session)
            return capture.json()
        }
        if (method in setOf("library.captures", "library.removeCapture", "library.setCover")) {
            // library.captures takes just [gameId], while removeCapture and setCover take [gameId,
            // second], so ["g1"] is valid only for listing.
            val expectedSize = if (method == "library.captures") 1 else 2
            require(args.size == expectedSize)
            val gameId = args[0].jsonPrimitive
            require(gameId.isString)
            val game = repository.find(GameId(gameId.content)) ?: error("game-not-found")
            when (method) {
                "library.captures" -> {
                    val captures = images.captures(game.id)
                    val selected = images.coverCapture(game.id)
                    // Captures without a thumbnail are left out of the published map rather than
                    // mapped to null.
                    library.publishCaptureArtwork(
                        game.id,
                        captures.mapNotNull { capture ->
                            images.captureThumbnail(game.id, capture.id)?.let { capture.id to it }
                        }.toMap(),
                    )
                    // A capture is marked selected only when its id equals the current cover
                    // capture.
                    return JsonArray(captures.map { it.json(selected == it.id) })
                }

                "library.removeCapture" -> {
                    val captureId = args[1].jsonPrimitive
                    require(captureId.isString)
                    images.removeCapture(game.id, captureId.content)
                }
                else -> when (val selected = args[1]) {
                    is JsonObject -> {
                        // The object form must carry exactly one key, captureId, holding a string.
                        require(selected.keys == setOf("captureId"))
                        val captureId = selected.getValue("captureId").jsonPrimitive
                        require(captureId.isString)
                        images.selectCapture(game.id, captureId.content)
                    }

                    // Null clears the cover.
                    JsonNull -> images.selectCover(game.id, null)
                    else -> {
                        val cover = selected.jsonPrimitive
                        // A number such as 2 selects cover 2; the string "2" is rejected here, and
                        // a non-integer fails in int.
                        require(!cover.isString)
                        images.selectCover(game.id, cover.int)
                    }
                }
            }
            // The game is reloaded after the change; if it disappeared meanwhile, the call fails
            // with game-not-found.
            val updated = library.refreshGame(game.id) ?: error("game-not-found")
            savedGames.updateGame(updated)
            return JsonPrimitive(true)
        }
        // The library and the saves answer a page of the same rows the UI reads.
        if (method == "library.list") return ApplicationCatalogViews.page(ApplicationCatalogViews.games(library.state.value.games), args)
        if (method == "saves.list") return ApplicationCatalogViews.page(ApplicationCatalogViews.saves(savedGames.state.value), args)
        return player(method, args)
    }

    /**
     * With no argument, selected is written as false, as for a newly taken capture.
     */
    private fun GameCapture.json(selected: Boolean = false) = buildJsonObject {
        put("id", id)
        put("createdAt", createdAt)
        put("selected", selected)
    }
}
