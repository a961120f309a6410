/*
 * Sends a "panel-closed" event to a panel's module through checkedCall, skipping it when the
 * module's registered runtime is no longer the given connection.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.ModulePanel
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun AndroidExtensionOwner.notifyPanelClosed(
        panel: ModulePanel,
        runtime: RuntimeConnection
    ) {
        val moduleId = panel.moduleId.value
        if (runtimes[moduleId] !== runtime) return
        try {
            checkedCall(moduleId, "onEvent", buildJsonObject {
                put("type", "panel-closed")
                put("panelId", panel.model["id"] ?: JsonNull)
            }.toString())
        } catch (e: Exception) {
            // Failures are stored as the message text instead of propagating.
            messages.value = e.message
        }
    }
