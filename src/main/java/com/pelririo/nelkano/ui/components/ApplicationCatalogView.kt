/*
 * Immutable snapshot of game descriptors and saved games, plus an optional error string.
 */
package com.pelririo.nelkano.ui.components

import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.domain.GameDescriptor

data class ApplicationCatalogView(
    val games: List<GameDescriptor>,
    val saves: List<SavedGame>,
    val error: String? = null
)
