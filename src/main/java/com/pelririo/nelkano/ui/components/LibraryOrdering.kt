/*
 * Sorts library games and saved games for display by a LibrarySortMode, returning new sorted
 * lists. Every mode falls back to case-insensitive title and then identifiers, so equal dates or
 * titles still order predictably.
 */
package com.pelririo.nelkano.ui.components

import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.domain.GameDescriptor

internal fun orderedLibrary(
    games: List<GameDescriptor>,
    mode: LibrarySortMode,
): List<GameDescriptor> {
    val byTitle = compareBy<GameDescriptor> { it.title.lowercase() }.thenBy { it.id.value }
    val comparator = when (mode) {
        LibrarySortMode.ALPHABETICAL -> byTitle
        LibrarySortMode.DATE_ASC -> compareBy<GameDescriptor> { it.addedAt }.then(byTitle)
        LibrarySortMode.DATE_DESC -> compareByDescending<GameDescriptor> { it.addedAt }.then(byTitle)
    }
    return games.sortedWith(comparator)
}

internal fun orderedSaves(
    saves: List<SavedGame>,
    mode: LibrarySortMode,
): List<SavedGame> {
    val byTitle = compareBy<SavedGame> { it.game.title.lowercase() }
        .thenBy { it.slot }
        .thenBy { it.game.id.value }
    val comparator = when (mode) {
        LibrarySortMode.ALPHABETICAL -> byTitle
        LibrarySortMode.DATE_ASC -> {
            // Saves carry an age rather than a timestamp, so oldest-first means largest age first.
            // For example, ages 30, 5 and null order as 30, 5, null.
            val missingLast = compareBy<SavedGame> { it.ageSeconds == null }
            missingLast.thenByDescending { it.ageSeconds }.then(byTitle)
        }
        LibrarySortMode.DATE_DESC -> {
            val missingLast = compareBy<SavedGame> { it.ageSeconds == null }
            // Newest-first means smallest age first, and null ages still come last because false
            // sorts before true.
            missingLast.thenBy { it.ageSeconds }.then(byTitle)
        }
    }
    return saves.sortedWith(comparator)
}
