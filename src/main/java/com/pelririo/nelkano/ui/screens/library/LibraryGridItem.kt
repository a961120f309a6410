/*
 * Draws one lazy-grid cell as a GameTile for the game at the given index, labelled with the
 * system's display name from the composition local or, if none is found, the raw system id. The
 * selecting flag and selection list are state shared with the caller: a tap opens the game, or
 * toggles its id while selection mode is on, and a long press turns selection mode on.
 */
package com.pelririo.nelkano.ui.screens.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.localGameSystemNames
import com.pelririo.nelkano.ui.components.GameTile

internal class LibraryGridItem(
    private val items: List<GameDescriptor>,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<List<String>>,
    private val onGame: (GameDescriptor) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val g = items[index]
        val names = localGameSystemNames.current
        val sysName = names[g.systemId] ?: g.systemId
        GameTile(
            title = g.title,
            systemLabel = sysName,
            colorIndex = index,
            onClick = {
                if (selecting.value) {
                    val cur = selection.value
                    // Toggle example: with selection ["a"], tapping game "b" gives ["a","b"] and
                    // tapping "a" again gives ["b"].
                    selection.value = if (g.id.value in cur) cur - g.id.value else cur + g.id.value
                } else onGame(g)
            },
            selecting = selecting.value, selected = g.id.value in selection.value,
            onLongClick = { selecting.value = true; selection.value = (selection.value + g.id.value).distinct() },
            artworkUrl = g.artwork, playMs = g.playMillis,
        )
    }
}
