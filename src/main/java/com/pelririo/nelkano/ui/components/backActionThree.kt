/*
 * Builds a back handler that forwards the dismiss callback and both states to legalContentBack.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState

internal fun backActionThree(
    onDismiss: () -> Unit,
    selectedId: MutableState<String?>,
    credits: MutableState<Boolean>
): () -> Unit = {
    legalContentBack(onDismiss, selectedId, credits)
}
