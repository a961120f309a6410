/*
 * Decides whether an open module panel follows a context change. A panel whose model sets
 * retainOnNavigation to true always takes the new context. On navigation, any other panel becomes
 * null.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.sdk.UiContext

import kotlinx.serialization.json.JsonPrimitive

fun refreshPanelCapabilities(panel: ModulePanel?, context: UiContext): ModulePanel? {
    if (panel != null && panel.context != context) {
        if (panel.model["retainOnNavigation"] == JsonPrimitive(true)) return panel.copy(context = context)
        // Only the capabilities differ, so the panel can follow the new context.
        if (panel.context.copy(capabilities = context.capabilities) == context) return panel.copy(context = context)
    }
    // In refreshPanelCapabilities, a difference beyond capabilities leaves the panel with its old
    // context.
    return panel
}

fun panelAfterNavigation(panel: ModulePanel?, context: UiContext): ModulePanel? =
    panel?.takeIf { it.model["retainOnNavigation"] == JsonPrimitive(true) }?.copy(context = context)
