/*
 * Callback for a save: while isSelecting returns true it toggles the save's id in the selection,
 * otherwise it passes the save to onOpen.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.SavedGame

private class ToggleOrOpenSave(
    private val save: SavedGame,
    private val onOpen: (SavedGame) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        if (isSelecting(selecting)) {
            toggleSelection(selection, save.id)
        } else {
            onOpen(save)
        }
    }
}
