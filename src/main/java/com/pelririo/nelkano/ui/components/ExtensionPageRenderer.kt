package com.pelririo.nelkano.ui.components

import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Sends a UI action of an extension entry with an empty payload.
private suspend fun invokeUiAction(extensions: ExtensionUi, entry: JsonObject, action: String, context: UiContext) {
    // Entry must hold moduleId, id and revision; getValue throws if any key is missing, and
    // revision must parse as a long.
    extensions.invokeUi(
        entry.getValue("moduleId").jsonPrimitive.content,
        entry.getValue("id").jsonPrimitive.content,
        entry.getValue("revision").jsonPrimitive.long,
        action,
        buildJsonObject { },
        context
    )
}

/**
 * Closes whatever extension page is open; takes no entry, so it is not tied to a module.
 */
private suspend fun closeExtensionPage(extensions: ExtensionUi) = extensions.closeUiPage()
