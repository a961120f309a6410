/*
 * Attaches a user-chosen binding to RPG Maker input controls and renders bindings as short Spanish
 * labels. withBinding returns the control unchanged unless it qualifies and a raw value is given;
 * otherwise it parses the JSON into a keyboard or gamepad binding.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.CoreControlBinding
import com.pelririo.nelkano.domain.CoreGameKey
import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.sdk.ControlBindings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun PlayerControl.withBinding(raw: JsonElement?): PlayerControl {
    if (raw == null || profile != "RPG_MAKER" || kind != "INPUT" || id !in ControlBindings.rpgButtonIds) {
        return this
    }
    // runCatching turns any failure, from validation, a missing key or kind, or an unknown enum
    // name, into null.
    val coreBinding = runCatching {
        ControlBindings.validateBinding(raw)
        val json = raw.jsonObject
        val key = json.getValue("key").jsonPrimitive.content
        if (json.getValue("kind").jsonPrimitive.content == "gamepad") {
            CoreControlBinding.Gamepad(CoreGameKey.valueOf(key))
        } else {
            CoreControlBinding.Keyboard(CoreKeyboardKey.valueOf(key))
        }
    }.getOrNull()
    // A failed parse clears the binding and sets invalidBinding, so a bad value never keeps an
    // older binding.
    return copy(binding = coreBinding, invalidBinding = coreBinding == null)
}

internal fun CoreControlBinding.inputLabel(): String = when (this) {
    is CoreControlBinding.Keyboard -> when (key) {
        CoreKeyboardKey.SPACE -> "Espacio"
        CoreKeyboardKey.CTRL -> "Ctrl"
        CoreKeyboardKey.SHIFT -> "Mayús"
        CoreKeyboardKey.ALT -> "Alt"
        CoreKeyboardKey.RETURN -> "Enter"
        CoreKeyboardKey.ESCAPE -> "Esc"
        else -> key.nativeName
    }
    is CoreControlBinding.Gamepad -> "Mando: ${key.name}"
}
