/*
 * Wraps the library owner's recordPlayed as a suspending invoke operator that takes a game id.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.LibraryOwner
import com.pelririo.nelkano.domain.GameId

/**
 * Records the game as played through the library owner.
 */
private class RecordGamePlayed(private val owner: LibraryOwner) {
    suspend operator fun invoke(id: GameId) = owner.recordPlayed(id)
}
