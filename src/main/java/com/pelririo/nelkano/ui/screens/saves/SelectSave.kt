/*
 * Callback that turns selecting on and adds this save's id to the selection.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.SavedGame

private class SelectSave(
    private val save: SavedGame,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        setSelecting(selecting, true)
        // Appending then deduplicating keeps the existing order and ignores a repeated id.
        setSelection(selection, (currentSelection(selection) + save.id).distinct())
    }
}
