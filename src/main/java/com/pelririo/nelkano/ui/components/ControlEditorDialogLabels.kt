package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is stored once in this object, so every call site reuses the same instance. Nothing
 * is captured, so sharing them is harmless.
 */
internal object ControlEditorDialogLabels {
    // Title content: "Módulos"
    internal val modulesTitle: @Composable () -> Unit = {
        LocalizedText(text = "Módulos")
    }

    // Modal frame body shown when no control is selected
    internal val noSelectionBody: @Composable ColumnScope.() -> Unit = {
        LocalizedText(text = "Selecciona un control para cambiar su icono")
    }
}
