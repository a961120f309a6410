package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.LocalizedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the menu, then saves the chosen featured game in the background while
// tracking the busy flag and routing failures into the error state.
private fun selectFeaturedGame(
    scope: CoroutineScope,
    menuExpanded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    community: Community,
    selectedFeaturedGame: MutableState<CommunityGame?>,
    game: CommunityGame?,
) {
    // The menu closes before the save starts, so the choice feels immediate even while the save is
    // still running.
    menuExpanded.value = false
    scope.launch {
        busy.value = true
        error.value = null
        report(
            operation = {
                community.setFeaturedGame(game)
                selectedFeaturedGame.value = game
            },
            onError = { error.value = it },
        )
        // Runs after report returns, so busy resets whether the save succeeded or failed.
        busy.value = false
    }
}

@Composable
private fun ColumnScope.featuredGameMenuItems(
    scope: CoroutineScope,
    community: Community,
    selectedFeaturedGame: MutableState<CommunityGame?>,
    catalogGames: List<GameDescriptor>,
    menuExpanded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // "None" appears only while a game is featured, so clearing is offered only when there is
    // something to clear.
    if (selectedFeaturedGame.value != null) {
        val onClick = remember(scope, community, selectedFeaturedGame) {
            { selectFeaturedGame(scope, menuExpanded, busy, error, community, selectedFeaturedGame, null) }
        }
        GamepadDropdownMenuItem(
            text = { LocalizedText("None") },
            onClick = onClick
        )
    }
    // Each catalog entry is offered even when it is already featured; picking it again saves the
    // same game once more, and only isSelected marks it.
    catalogGames.forEach { descriptor ->
        val game = descriptor.communityGame()
        val isSelected = selectedFeaturedGame.value?.key == game.key
        val onClick = remember(scope, community, selectedFeaturedGame, game) {
            { selectFeaturedGame(scope, menuExpanded, busy, error, community, selectedFeaturedGame, game) }
        }
        GamepadDropdownMenuItem(
            text = { LocalizedText(descriptor.title) },
            onClick = onClick,
            isSelected = isSelected
        )
    }
}
