/*
 * Callback that passes this image's key to toggleSelection, doing nothing while isDeleting returns
 * true.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.GalleryImage

private class ToggleImageSelectionAction(
    private val image: GalleryImage,
    private val deleting: MutableState<Boolean>,
    private val selection: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Unlike SelectImageAction, this leaves the selecting flag untouched.
        if (!isDeleting(deleting)) toggleSelection(selection, image.key)
    }
}
