/*
 * No-argument callback that hands its captured selecting flag and selection list to closeSelection
 * when invoked.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState

private class CloseSelection(
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        closeSelection(selecting, selection)
    }
}
