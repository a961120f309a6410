/*
 * Compose pieces for native engine settings: an engine picker, editors for engine options, and
 * on-screen controls that report input for a running session. Every change leaves through a
 * callback (onSelect, onSet, onInput), so the caller owns the stored values. The composables keep
 * only local UI state, such as whether a menu is open, unsaved text drafts and slider positions.
 * On-screen controls send their default value again on release, at the end of a slider drag and
 * when disposed.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.application.validateNativeOption
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.NativeOptionDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.ui.theme.NelkanoColors

@Composable
fun NativeEngineChoice(
    choices: List<CoreDescriptor>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    val hasExternal = choices.any { it.binding?.external == true }
    // Only shown when an external engine exists or the selected engine is no longer available.
    if (!hasExternal && (selected == null || choices.any { it.id == selected })) return
    var expanded by remember { mutableStateOf(false) }
    // A selected id that matches no choice shows "Motor no disponible", so a stale selection stays
    // visible instead of silently falling back to automatic.
    val label = choices.firstOrNull { it.id == selected }?.name ?: if (selected == null) "Automático" else "Motor no disponible"
    ChromeButton("Motor: $label", { expanded = !expanded }, Modifier.fillMaxWidth())
    if (expanded) { Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ChromeButton("Automático", { onSelect(null); expanded = false }, Modifier.fillMaxWidth(), selected == null)
        choices.forEach { descriptor -> ChromeButton(descriptor.name, { onSelect(descriptor.id); expanded = false }, Modifier.fillMaxWidth(), selected == descriptor.id) }
        LocalizedText("La selección se aplica al abrir el juego. Cada motor conserva sus propios guardados.", color = NelkanoColors.muted)
    } }
}

@Composable
fun NativeEngineOptions(
    options: List<NativeOptionDescriptor>,
    values: Map<String, String>,
    onSet: (String, String) -> Unit,
) {
    options.forEach { option ->
        val current = values[option.id] ?: option.defaultValue
        // The draft is keyed on the stored value, so an outside change to that value replaces any
        // unsaved text with the new value.
        var draft by remember(option.id, current) { mutableStateOf(current) }
        when (option.type) {
            "boolean" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                LocalizedText(option.name)
                // Values are stored as strings: only the exact string "true" turns the switch on,
                // and toggling writes "true" or "false".
                Switch(checked = current == "true", onCheckedChange = { onSet(option.id, it.toString()) })
            }
            "enum" -> {
                var expanded by remember { mutableStateOf(false) }
                Box {
                    // If the stored value matches no allowed id, the raw value is shown instead of
                    // a name.
                    ChromeButton("${option.name}: ${option.values.firstOrNull { it.id == current }?.name ?: current}", { expanded = true }, Modifier.fillMaxWidth())
                    GamepadDropdownMenu(expanded, { expanded = false }) {
                        option.values.forEach { allowed -> GamepadDropdownMenuItem({ LocalizedText(allowed.name) }, { onSet(option.id, allowed.id); expanded = false }, selected = allowed.id == current) }
                    }
                }
            }
            else -> {
                // Text input is cut to 4096 characters.
                OutlinedTextField(draft, { draft = it.take(4096) }, Modifier.fillMaxWidth().gamepadTextField(), label = { LocalizedText(option.name) }, singleLine = true)
                // Apply is enabled only when the draft differs from the stored value and
                // validation succeeds. runCatching treats any thrown exception as an invalid
                // draft.
                ChromeButton("Aplicar", { onSet(option.id, draft) }, enabled = draft != current && runCatching { validateNativeOption(option, draft) }.isSuccess)
            }
        }
        if (option.requiresRestart) LocalizedText("Esta opción requiere volver a abrir el juego.", color = NelkanoColors.muted)
    }
}

@Composable
fun NativeEngineControls(
    session: SessionReference,
    controls: List<NativeControlDescriptor>,
    paused: Boolean,
    onInput: (String, String, Double) -> Unit,
) {
    // The dispose handler and gesture lambdas read this updated reference, so they call the latest
    // onInput without restarting the effect or the gesture detection.
    val currentInput by rememberUpdatedState(onInput)
    // Reset every control to its default when the session or control list goes away.
    DisposableEffect(session, controls) { onDispose { controls.forEach { currentInput(it.port, it.id, it.defaultValue) } } }
    Column(Modifier.fillMaxWidth().heightIn(max = 200.dp).gamepadVerticalScroll(rememberScrollState()).padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Buttons are laid out four per row, each with equal weight. For example, six buttons give
        // one row of four and one row of two, and the two are wider.
        controls.filter { it.kind == "button" }.chunked(4).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The key includes paused, so a change in pause state restarts the pointer handler.
            // While paused, no tap detector is installed and presses are ignored.
            row.forEach { control -> Box(Modifier.weight(1f).border(1.dp, NelkanoColors.border).background(NelkanoColors.surface).pointerInput(session, control, paused) {
                // Pressing sends the control's max as its value. The finally block sends the
                // default when the press is released and also when it is cancelled, so a control
                // is not left held.
                if (!paused) detectTapGestures(onPress = { currentInput(control.port, control.id, control.max); try { tryAwaitRelease() } finally { currentInput(control.port, control.id, control.defaultValue) } })
            }.padding(12.dp)) { LocalizedText(control.name) } }
        } }
        controls.filter { it.kind != "button" }.forEach { control ->
            var value by remember(session, control) { mutableStateOf(control.defaultValue.toFloat()) }
            LocalizedText(control.name)
            // When a drag ends, the slider snaps back to its default and that default is sent, so
            // the control behaves like a spring-loaded axis.
            Slider(value, { value = it; currentInput(control.port, control.id, it.toDouble()) }, valueRange = control.min.toFloat()..control.max.toFloat(), enabled = !paused, onValueChangeFinished = { value = control.defaultValue.toFloat(); currentInput(control.port, control.id, control.defaultValue) })
        }
    }
}
