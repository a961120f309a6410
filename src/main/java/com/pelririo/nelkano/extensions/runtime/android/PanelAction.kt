/*
 * Runs an action for the open panel after dropping stale drag-move and scale requests, refreshing
 * the panel's capabilities from its current context, and closing the panel if its context changed.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.refreshPanelCapabilities
import com.pelririo.nelkano.sdk.ModulePanel
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun AndroidExtensionOwner.panelAction(
        scaleTicket: Long?,
        action: String,
        payload: JsonObject = JsonObject(emptyMap()),
        dragTicket: Long? = null,
    ) {
        // Only a "move" phase with an outdated drag ticket is dropped; other phases pass whatever
        // their ticket.
        if (dragTicket != null && payload["phase"]?.jsonPrimitive?.content == "move" && dragTicket != dragSequence.get()) return
        if (scaleTicket != null && scaleTicket != scaleSequence.get()) return
        panelState.update { current: ModulePanel? ->
            current?.let { panel -> contexts["${panel.context.surface}:${panel.context.saveId ?: panel.context.gameId.orEmpty()}"]?.let { context -> refreshPanelCapabilities(panel, context) } ?: panel }
        }
        val panel = panelState.value ?: return
        val key = "${panel.context.surface}:${panel.context.saveId ?: panel.context.gameId.orEmpty()}"
        // On a mismatch the panel is cleared and a message posted instead of running the action.
        if (contexts[key] != panel.context) { panelState.value = null; messages.value = "El contexto cambi\u00f3"; return }
        perform(panel.moduleId.value, action, payload, panel.context)
    }
