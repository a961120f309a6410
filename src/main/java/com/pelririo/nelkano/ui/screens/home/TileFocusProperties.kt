/*
 * Stops horizontal focus from leaving the carousel ends: index 0 cancels left moves, and games'
 * last index cancels right moves. With three games, index 2 blocks right; with one game, both
 * directions are blocked.
 */
package com.pelririo.nelkano.ui.screens.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

import com.pelririo.nelkano.domain.GameDescriptor

internal class TileFocusProperties(private val index: Int, private val games: List<GameDescriptor>) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        if (index == 0) focusProperties.left = FocusRequester.Cancel
        if (index == games.lastIndex) focusProperties.right = FocusRequester.Cancel
    }
}
