/*
 * Shows a square glyph as the cancel-reply control, with a semantics description so screen readers
 * announce words instead of the symbol.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// cancel-reply icon with an accessible description
internal val cancelReplyLabel: @Composable () -> Unit = {
    LocalizedText(
        "\u25a0",
        Modifier.semantics {
            contentDescription = "Cancelar respuesta"
        }
    )
}
