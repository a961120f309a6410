/*
 * Checks a JSON object of control bindings and stops by throwing at the first problem it finds.
 * validate accepts only the profile "RPG_MAKER", whose keys must be RPG button ids, and sends
 * every binding value to validateBinding. A binding must hold exactly "kind" and "key", and its
 * key must be in the set that kind selects.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object ControlBindings {
    const val VERSION = 1

    val gameKeys = setOf(
        "UP", "DOWN", "LEFT", "RIGHT", "A", "B", "X", "Y", "L", "R", "SELECT", "START", "C", "L2", "R2", "L3", "R3",
        "STICK_UP", "STICK_DOWN", "STICK_LEFT", "STICK_RIGHT", "CSTICK_UP", "CSTICK_DOWN", "CSTICK_LEFT", "CSTICK_RIGHT",
    )

    val keyboardKeys = buildSet {
        addAll(('A'..'Z').map { it.toString() })
        addAll((0..9).map { "DIGIT_$it" })
        addAll(setOf("SPACE", "CTRL", "SHIFT", "ALT", "TAB", "BACKSPACE", "RETURN", "ESCAPE", "PAGEUP", "PAGEDOWN", "END", "HOME", "INSERT", "DELETE", "LEFT", "UP", "RIGHT", "DOWN"))
        addAll((1..12).map { "F$it" })
    }

    val rpgButtonIds = setOf("l", "l2", "r", "r2", "x", "y", "a", "b", "select", "start")

    fun validateBinding(value: JsonElement) {
        val binding = value as? JsonObject ?: error("invalid-control-binding")
        require(binding.keys == setOf("kind", "key")) { "invalid-control-binding" }
        // A non-string kind or key gives null here, so the check fails.
        val kind = binding["kind"]?.jsonPrimitive?.takeIf { it.isString }?.content
        val key = binding["key"]?.jsonPrimitive?.takeIf { it.isString }?.content
        // LEFT, UP, RIGHT and DOWN are in both sets, so kind decides which set the key is checked
        // against.
        val allowed = when (kind) {
            "gamepad" -> key in gameKeys
            "keyboard" -> key in keyboardKeys
            else -> false
        }
        require(allowed) { "invalid-control-binding" }
    }

    fun validate(value: JsonElement) {
        val profiles = value as? JsonObject ?: error("invalid-control-bindings")
        // An empty object passes. Every profile name is checked before any profile's contents.
        for (core in profiles.keys) require(core == "RPG_MAKER") { "control-bindings-profile-unavailable" }
        for ((_, profile) in profiles) {
            val targets = profile as? JsonObject ?: error("invalid-control-bindings")
            for (target in targets.keys) require(target in rpgButtonIds) { "control-binding-target-unavailable" }
            for (binding in targets.values) validateBinding(binding)
        }
    }
}
