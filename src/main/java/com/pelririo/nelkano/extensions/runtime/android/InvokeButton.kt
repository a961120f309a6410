/*
 * Runs a button's action only if its context still matches the one stored under its key and the
 * button is still an enabled contribution there; returns false otherwise.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.ExtensionButton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun AndroidExtensionOwner.invokeButton(button: ExtensionButton): Boolean {
        val key = "${button.context.surface}:${button.context.saveId ?: button.context.gameId.orEmpty()}"
        if (contexts[key] != button.context) return false
        val current = contributions[key]
        if (current == null || button !in current || !button.contribution.enabled) return false
        // Toggles add "checked" set to the opposite of the current state, overriding any payload
        // key of that name.
        val payload = if (button.contribution.kind == "toggle") {
            buildJsonObject {
                button.contribution.payload.forEach { (name, value) -> put(name, value) }
                put("checked", !button.contribution.checked)
            }
        } else {
            button.contribution.payload
        }
        perform(button.contribution.moduleId.value, button.contribution.actionId, payload, button.context)
        return true
    }
