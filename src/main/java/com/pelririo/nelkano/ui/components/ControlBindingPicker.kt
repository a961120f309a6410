/*
 * Shows a two-menu editor for the input binding of the single selected INPUT node and reports each
 * change through send. The model flags decide whether it appears at all. The node's explicit
 * binding, or else its defaultBinding, supplies the kind and key that both buttons show. Each menu
 * choice sends a "binding" message: choosing the default sends a null binding, and any other
 * choice goes through apply with a kind and key. The open state of both menus is kept per node id.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.sdk.ControlBindings
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun ControlBindingPicker(
    model: JsonObject,
    nodes: List<JsonObject>,
    send: (String, JsonObject) -> Unit
) {
    val bindingsEditable = model["bindingsEditable"]?.jsonPrimitive?.booleanOrNull ?: false
    val preview = model["preview"]?.jsonPrimitive?.booleanOrNull ?: false
    // A missing or non-boolean flag counts as false, so the editor shows only when
    // bindingsEditable is true and preview is not true.
    if (!bindingsEditable || preview) return

    // singleOrNull yields null when no node or more than one node is selected, so two selected
    // nodes also show the hint. A selected node whose kind is not INPUT shows the hint as well.
    val selected = nodes.singleOrNull { it["selected"]?.jsonPrimitive?.booleanOrNull == true }
        ?.takeIf { it["kind"]?.jsonPrimitive?.content == "INPUT" }
    if (selected == null) {
        LocalizedText("Selecciona un botón para asignarle una entrada.")
        return
    }

    // The selected node must have an id, because getValue throws when the key is absent.
    val id = selected.getValue("id").jsonPrimitive.content
    val binding = selected["binding"] as? JsonObject
    val defaultBinding = selected["defaultBinding"] as? JsonObject
    // An explicit binding wins over the default. With neither one, the display falls back to kind
    // "gamepad" and key "A". For example, no binding and a default of keyboard/SPACE shows the
    // source as default and the key as Espacio.
    val current = binding ?: defaultBinding
    val kind = current?.get("kind")?.jsonPrimitive?.content ?: "gamepad"
    val key = current?.get("key")?.jsonPrimitive?.content ?: "A"
    // Keying remember on id closes both menus whenever the selection moves to another node.
    var sourceMenuExpanded by remember(id) { mutableStateOf(false) }
    var keyMenuExpanded by remember(id) { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The source reads as the default whenever there is no explicit binding, even if the
            // default binding is a keyboard one.
            ChromeButton(
                label = "Entrada: ${if (binding == null) "Predeterminada" else if (kind == "keyboard") "Teclado" else "Mando"}",
                onClick = { sourceMenuExpanded = true },
                modifier = Modifier.fillMaxWidth()
            )
            GamepadDropdownMenu(
                expanded = sourceMenuExpanded,
                onDismissRequest = { sourceMenuExpanded = false }
            ) {
                // Sends JsonNull as the binding, which clears the explicit binding so the node
                // falls back to its default.
                GamepadDropdownMenuItem(text = { LocalizedText("Predeterminada") }, selected = binding == null, onClick = {
                    sourceMenuExpanded = false
                    send("binding", buildJsonObject { put("id", id); put("binding", JsonNull) })
                })
                // Switching to gamepad keeps the current key only if it already is a gamepad key;
                // otherwise it takes the default binding's key if that is a gamepad key, or "A", so a
                // keyboard key code is never sent under the gamepad kind.
                GamepadDropdownMenuItem(text = { LocalizedText("Mando") }, selected = binding != null && kind == "gamepad", onClick = {
                    sourceMenuExpanded = false
                    apply(send, id, "gamepad", if (kind == "gamepad") key else defaultBinding?.takeIf { it["kind"]?.jsonPrimitive?.content == "gamepad" }?.get("key")?.jsonPrimitive?.content ?: "A")
                })
                // Switching to keyboard keeps the key only if it already is a keyboard key.
                // Otherwise it sends "SPACE", so a gamepad "B" becomes keyboard/SPACE.
                GamepadDropdownMenuItem(text = { LocalizedText("Teclado") }, selected = binding != null && kind == "keyboard", onClick = {
                    sourceMenuExpanded = false
                    apply(send, id, "keyboard", if (kind == "keyboard") key else "SPACE")
                })
            }
        }

        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Keyboard codes are shown through keyboardBindingLabel, while gamepad keys are shown
            // as raw strings.
            ChromeButton(
                label = if (kind == "keyboard") keyboardBindingLabel(key) else key,
                onClick = { keyMenuExpanded = true },
                modifier = Modifier.fillMaxWidth()
            )
            // The key list follows the current kind, and heightIn caps the menu at 280 dp. Picking
            // a key keeps the shown kind, so with no explicit binding it creates one from the
            // default's kind plus the new key.
            GamepadDropdownMenu(
                expanded = keyMenuExpanded,
                onDismissRequest = { keyMenuExpanded = false },
                modifier = Modifier.heightIn(max = 280.dp)
            ) {
                (if (kind == "keyboard") ControlBindings.keyboardKeys else ControlBindings.gameKeys).forEach { item ->
                    GamepadDropdownMenuItem(
                        text = { LocalizedText(if (kind == "keyboard") keyboardBindingLabel(item) else item) },
                        selected = item == key,
                        onClick = {
                            keyMenuExpanded = false
                            apply(send, id, kind, item)
                        }
                    )
                }
            }
        }
    }
    LocalizedText("La asignación se comparte entre vertical y horizontal.")
}

/**
 * Wraps kind and key into the payload {"id": id, "binding": {"kind", "key"}} and sends it under
 * the "binding" message name.
 */
private fun apply(send: (String, JsonObject) -> Unit, id: String, kind: String, key: String) {
    val binding = buildJsonObject { put("kind", kind); put("key", key) }
    send("binding", buildJsonObject { put("id", id); put("binding", binding) })
}

// Display label for a keyboard key code; digit keys drop their "DIGIT_" prefix.
private fun keyboardBindingLabel(value: String): String =
    when (value) {
        "INSERT" -> "Insertar"
        "PAGEUP" -> "RePág"
        "RETURN" -> "Enter"
        "BACKSPACE" -> "Retroceso"
        "UP" -> "Arriba"
        "ALT" -> "Alt"
        "END" -> "Fin"
        "CTRL" -> "Ctrl"
        "DOWN" -> "Abajo"
        "HOME" -> "Inicio"
        "LEFT" -> "Izquierda"
        "RIGHT" -> "Derecha"
        "SHIFT" -> "Mayús"
        "SPACE" -> "Espacio"
        "PAGEDOWN" -> "AvPág"
        "DELETE" -> "Suprimir"
        "ESCAPE" -> "Esc"
        else -> value.removePrefix("DIGIT_")
    }
