/*
 * Compose effect disposal that reports the UI dialog as closed if a page was registered.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.serialization.json.JsonObject

private class RegisteredPageDisposable(
    private val registeredPage: JsonObject?,
    private val onUiDialogChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // A null page skips the callback, so disposal reports no change.
        if (registeredPage != null) {
            onUiDialogChanged(false)
        }
    }
}
