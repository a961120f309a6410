/*
 * Callback that stores its image in previewImage through setPreviewImage.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.GalleryImage

private class PreviewImageAction(
    private val image: GalleryImage,
    private val deleting: MutableState<Boolean>,
    private val previewImage: MutableState<GalleryImage?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing whenever isDeleting returns true, so the preview is not changed then.
        if (!isDeleting(deleting)) setPreviewImage(previewImage, image)
    }
}
