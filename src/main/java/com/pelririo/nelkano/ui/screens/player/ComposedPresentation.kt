/*
 * Passes the composed flag unchanged to the given callback from a suspend context.
 */
package com.pelririo.nelkano.ui.screens.player

internal suspend fun notifyComposedPresentation(
    onComposedPresentation: (Boolean) -> Unit,
    composed: Boolean,
) = onComposedPresentation(composed)
