package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.SavedGame

private class ConfirmDeleteSave2(
    private val save: SavedGame,
    private val pendingDeletion: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        // Queues only this one save id, replacing any list already pending, so single deletes
        // never merge.
        setPendingDeletion(pendingDeletion, listOf(save.id))
    }
}
