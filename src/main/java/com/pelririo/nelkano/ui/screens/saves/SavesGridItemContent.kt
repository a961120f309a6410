/*
 * Builds one grid card for items[index] and wires it to state holders shared with the caller:
 * selecting and selection drive the selected look, deleting gates both deletion and the card, and
 * pendingDeletion receives delete requests. Callbacks are remembered, so recompositions reuse them
 * until a key changes.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pelririo.nelkano.application.SavedGame

/**
 * Grid counterpart of the list item content; list is false here, and index must be within
 * items.
 */
internal class SavesGridItemContent(
    private val items: List<SavedGame>,
    private val busy: Boolean,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val onOpen: (SavedGame) -> Unit,
    private val pendingDeletion: MutableState<SavedGame?>,
    private val deleting: MutableState<Boolean>,
) {
    /**
     * With busy false and deleting true, enabled and deletionEnabled are both false; with busy
     * true and deleting false, only enabled is false.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) = SavedGameCard(
        save = items[index],
        index = index,
        list = false,
        selecting = isSelecting(selecting),
        selected = items[index].id in selectionOf(selection),
        deletionEnabled = !isDeleting(deleting),
        enabled = !busy && !isDeleting(deleting),
        onOpen = remember(selecting, selection, items[index], onOpen) {
            // Rebuilt only when a holder, the item or onOpen changes.
            openAction(items[index], onOpen, selecting, selection)
        },
        onStartSelection = remember(selecting, selection, items[index]) {
            selectAction(items[index], selecting, selection)
        },
        onDelete = remember(pendingDeletion, items[index]) {
            deleteRequestAction(items[index], pendingDeletion)
        },
    )
}
