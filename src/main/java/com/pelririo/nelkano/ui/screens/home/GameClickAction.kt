/*
 * Wraps one game and its callback as a no-argument click handler for a tile.
 */
package com.pelririo.nelkano.ui.screens.home

import com.pelririo.nelkano.domain.GameDescriptor

internal class GameClickAction(private val onGame: (GameDescriptor) -> Unit, private val game: GameDescriptor) : () -> Unit {
    override fun invoke() {
        onGame(game)
    }
}
