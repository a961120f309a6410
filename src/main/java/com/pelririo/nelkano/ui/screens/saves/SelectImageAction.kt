/*
 * Callback that turns selecting on and appends this image's key to the selection, skipped entirely
 * when isDeleting returns true.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.GalleryImage

private class SelectImageAction(
    private val image: GalleryImage,
    private val deleting: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        if (!isDeleting(deleting)) {
            setSelecting(selecting, true)
            // distinct() stops duplicates: adding key a to [a] gives [a], not [a, a].
            setSelection(selection, (currentSelection(selection) + image.key).distinct())
        }
    }
}
