/*
 * Adapts GameArtworkOperations to the EmulationOperations interface so it can be plugged in
 * wherever an emulation call target is expected. The helper is built once from the constructor
 * dependencies and never reassigned. Each call is forwarded with its method name and arguments
 * unchanged.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.GameArtworkOperations
import com.pelririo.nelkano.application.LibraryOwner
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.application.SessionMediaOperations
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.LibraryRepository
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.sdk.EmulationOperations
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal class GameArtworkSdkOperations(
    images: SaveStorage,
    repository: LibraryRepository,
    library: LibraryOwner,
    savedGames: SaveLibraryOwner,
    player: EmulationOperations,
    sessions: SessionOwner,
    media: SessionMediaOperations,
) : EmulationOperations {
    private val operations = GameArtworkOperations(
        images = images,
        repository = repository,
        library = library,
        savedGames = savedGames,
        player = player::call,
        sessions = sessions,
        media = media,
    )

    override suspend fun call(method: String, args: JsonArray): JsonElement =
        operations.call(method, args)
}
