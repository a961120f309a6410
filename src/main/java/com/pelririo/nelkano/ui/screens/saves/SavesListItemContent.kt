/*
 * Renders one saved game as a list card from the same shared state holders the grid uses, so
 * selection, deletion and busy flags match across layouts. index must lie within items.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pelririo.nelkano.application.SavedGame

/**
 * busy is a plain value fixed at construction, while the other flags are read from their holders
 * on each composition.
 */
internal class SavesListItemContent(
    private val items: List<SavedGame>,
    private val busy: Boolean,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val onOpen: (SavedGame) -> Unit,
    private val pendingDeletion: MutableState<SavedGame?>,
    private val deleting: MutableState<Boolean>,
) {
    /**
     * List cards pass list true, grid cards false; otherwise this matches the grid item content.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = SavedGameCard(
        save = items[index],
        index = index,
        list = true,
        selecting = isSelecting(selecting),
        selected = items[index].id in selectionOf(selection),
        deletionEnabled = !isDeleting(deleting),
        enabled = !busy && !isDeleting(deleting),
        onOpen = remember(selecting, selection, items[index], onOpen) {
            openAction(items[index], onOpen, selecting, selection)
        },
        onStartSelection = remember(selecting, selection, items[index]) {
            // Keys leave out onOpen because only the item and the selection holders feed this
            // callback.
            selectAction(items[index], selecting, selection)
        },
        onDelete = remember(pendingDeletion, items[index]) {
            // Rebuilt only when the pendingDeletion holder or the item changes.
            deleteRequestAction(items[index], pendingDeletion)
        },
    )
}
