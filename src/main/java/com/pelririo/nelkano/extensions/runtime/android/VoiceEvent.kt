/*
 * Forwards an assistant voice state to the extension whose panel is open, and updates that panel
 * from the reply.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONObject

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

private suspend fun AndroidExtensionOwner.voiceEvent(ownerKey: String, state: JSONObject) {
    // The part of the owner key before '@' names the package; the event is dropped unless that
    // package is known, owns this key, declares assistant.voice, is granted and has a runtime.
    val packageId = ownerKey.substringBefore('@')
    val pkg = packages[packageId] ?: return
    if (storageOwner(pkg) != ownerKey ||
        "assistant.voice" !in pkg.capabilities ||
        packageId !in grants ||
        packageId !in runtimes
    ) return
    val panel = panelState.value ?: return
    // The event is also dropped when no panel is open or the open panel belongs to another module.
    if (panel.moduleId.value != packageId) return
    val event = JSONObject()
        .put("type", "assistant-state")
        .put("state", state)
        .toString()
    val result = checkedCall(packageId, "onEvent", event)
    // Only a reply whose kind is panel replaces the panel model, after validatePanel runs on it.
    if (result is JsonObject && result["kind"]?.jsonPrimitive?.content == "panel") {
        validatePanel(result, packageId)
        panelState.value = panel.copy(model = result)
    }
}
