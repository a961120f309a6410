/*
 * Packages the gallery-open and transfers-open states so closeCaptureGallery can run later as a
 * plain no-argument callback.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.MutableState

private class CloseCaptureGalleryAction(
    private val captureGalleryOpen: MutableState<Boolean>,
    private val transfersOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = closeCaptureGallery(captureGalleryOpen, transfersOpen)
}
