/*
 * Draws the game at index i of items as one fixed-width tile in a lazy row. The focus rules and
 * the click action are remembered objects, rebuilt only when the index and games, or onGame and
 * game, change. The system label comes from the composition-local name map, falling back to the
 * raw system id.
 */
package com.pelririo.nelkano.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.components.GameTile

@Composable
internal fun LazyItemScope.CarouselItemContent(
    i: Int,
    items: List<GameDescriptor>,
    artworkWidth: Dp,
    games: List<GameDescriptor>,
    artworkIndices: Map<GameId, Int>,
    onGame: (GameDescriptor) -> Unit,
) {
    val localI = i
    // items must hold index i, or this lookup throws.
    val game = items[localI]

    val modifier = Modifier
        .width(artworkWidth)
        .focusProperties(
            remember(localI, games) {
                // Edges are judged against the size of games, not items.
                TileFocusProperties(localI, games)
            },
        )
    GameTile(
        title = game.title,
        systemName =
            LocalGameSystemNames.current[game.systemId]
                ?: game.systemId,
        // Falls back to the row position when the game has no stored artwork index.
        position = artworkIndices[game.id] ?: localI,
        onClick = remember(onGame, game) { GameClickAction(onGame, game) },
        modifier = modifier,
        measureSquare = true,
        artwork = game.artwork,
        playMillis = game.playMillis,
    )
}
