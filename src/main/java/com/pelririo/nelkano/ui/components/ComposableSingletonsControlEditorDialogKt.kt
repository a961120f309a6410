package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is stored once in this object, so every call site reuses the same instance. Nothing
 * is captured, so sharing them is harmless.
 */
internal object `ComposableSingletons$ControlEditorDialogKt` {
    // Title content: "Módulos"
    internal val `lambda$-92909363`: @Composable () -> Unit = {
        LocalizedText(text = "Módulos")
    }

    // Modal frame body shown when no control is selected
    internal val `lambda$-688849692`: @Composable ColumnScope.() -> Unit = {
        LocalizedText(text = "Selecciona un control para cambiar su icono")
    }
}
