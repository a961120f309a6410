/*
 * Supplies the fixed "Volver" text as composable content for a back button's row slot.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Its one value is built once and shared by every caller.
 */
internal object ExtensionPageRendererLabels {
    // Label of the back button
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Volver")
    }
}
