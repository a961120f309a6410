package com.pelririo.nelkano.ui

import androidx.compose.runtime.MutableState

/**
 * Callable object that closes the capture gallery; both states are passed so the close can also
 * touch the transfers flag.
 */
private class CloseCaptureGalleryAction(
    private val captureGalleryOpen: MutableState<Boolean>,
    private val transfersOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeCaptureGallery(captureGalleryOpen, transfersOpen)
    }
}
