/*
 * Clears the given window flag from the activity when disposed, but only if protect is true;
 * otherwise disposal does nothing.
 */
package com.pelririo.nelkano.modular

import androidx.compose.runtime.DisposableEffectResult

private class SteamUiDisposable(
    private val protect: Boolean,
    private val activity: MainActivity,
    private val flag: Int,
) : DisposableEffectResult {
    override fun dispose() {
        if (protect) activity.window.clearFlags(flag)
    }
}
