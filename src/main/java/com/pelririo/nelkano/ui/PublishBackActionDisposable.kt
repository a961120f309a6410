/*
 * Compose effect disposal that clears the published back action.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class PublishBackActionDisposable(
    private val publishBackAction: State<((() -> Unit)?) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the State at dispose time, so the latest publisher receives null rather than the
        // one seen at creation.
        publishBackAction.value.invoke(null)
    }
}
