/*
 * Describes a saved state slot of a game, with an optional thumbnail, age and core binding.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen

data class SavedGame(
    val game: GameDescriptor,
    val slot: Int,
    val thumbnail: VideoScreen? = null,
    val ageSeconds: Long? = null,
    val binding: CoreBinding? = null,
) {
    /**
     * The id is "gameId:slot", extended with the engine, state and storage compatibility ids only
     * for external bindings.
     */
    val id: String get() = "${game.id.value}:$slot${binding?.takeIf { it.external }?.let { ":${it.engineId}:${it.stateCompatibilityId}:${it.storageCompatibilityId}" }.orEmpty()}"
}
