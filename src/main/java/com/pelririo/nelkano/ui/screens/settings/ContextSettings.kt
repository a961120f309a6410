/*
 * Renders extension-provided buttons into fixed settings slots, after checking that the UiContext
 * carries the identifiers those slots depend on. SystemSettings stacks the system action slot
 * above the system settings section in a top-aligned column. EmulationSettings renders only the
 * emulation settings section.
 */
package com.pelririo.nelkano.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.components.ExtensionButtons

@Composable
fun SystemSettings(
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
) {
    // require throws IllegalArgumentException when systemId is null, so callers may only show this
    // screen once a system is selected.
    require(context.systemId != null)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Emitted first, so the action buttons sit above the settings section buttons.
        ExtensionButtons(UiSlot.SYSTEM_ACTION, context, extensions, onAction)
        ExtensionButtons(UiSlot.SYSTEM_SETTINGS_SECTION, context, extensions, onAction)
    }
}

@Composable
fun EmulationSettings(
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
) {
    // Both a running session and a gameId are required, or this throws.
    require(context.session != null && context.gameId != null)
    ExtensionButtons(UiSlot.EMULATION_SETTINGS_SECTION, context, extensions, onAction)
}
