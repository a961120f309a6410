/*
 * Shows a module's panel as a dialog and sends the user's form values back to the module through
 * onAction. The panel's JSON model supplies the title, text, fields and actions. A remembered
 * ModulePanelFormValues holds what was typed, and every new fields array is reconciled into it.
 * Each request goes through actionEnabled, an optional confirmation and payload building, then
 * runs onAction in the composition's coroutine scope while busy locks the inputs and Cerrar.
 * Closing calls the dismiss action, when there is one, before onDismiss in the same coroutine.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.sdk.ModulePanel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A module's open panel: its title and text, its form (the fields whose visibleWhen matches), one button per action
 * and Cerrar. An action is enabled as actionEnabled says; it sends the shown fields' values (none with submitFields
 * false), asks first when it has confirm, and keeps the form busy until the module has answered; a failure shows under
 * the form. Cerrar sends the panel's dismiss action, when it names one, and closes the panel.
 */
@Composable
internal fun ModulePanelDialog(
    panel: ModulePanel,
    onAction: suspend (String, JsonObject) -> Unit,
    onDismiss: () -> Unit,
) {
    val model = panel.model
    // A missing actions or fields entry reads as an empty list, so the panel then shows no buttons
    // or no form.
    val actions = model["actions"]?.jsonArray.orEmpty().map(JsonElement::jsonObject)
    val fields = model["fields"]?.jsonArray.orEmpty()
    // What was typed stays while the module answers with the same form (its id, or its title and fields).
    val form = remember(modulePanelDraftIdentity(model)) { ModulePanelFormValues(fields) }
    // Keyed by the fields array as well as the form, so each new array from the module is passed
    // to the kept form without recreating it.
    LaunchedEffect(form, fields) { form.reconcile(fields) }
    val values = form.values
    // Visibility is recomputed from the current values on every recomposition, so editing one
    // field can show or hide another. Only these fields are drawn and put into the payload.
    val visibleFields = modulePanelVisibleFields(fields, values)
    // busy has no key, so it carries across model changes. It is cleared only in the launched
    // action's finally block.
    val busy = remember { mutableStateOf(false) }
    // Keyed by model, so any new model from the module drops a pending confirmation and a shown
    // error.
    val confirm = remember(model) { mutableStateOf<JsonObject?>(null) }
    val error = remember(model) { mutableStateOf<String?>(null) }
    val actionScope = rememberCoroutineScope()
    val dismiss = modulePanelDismissAction(model)

    // A confirm action passes through here twice. The first call only stores it in confirm. The
    // confirm button then calls again with that same object, which now equals confirm.value and
    // proceeds to sending.
    fun request(action: JsonObject) {
        // Checked again here because a button's enabled flag dates from the last composition, and
        // the confirm button calls request without one.
        if (!actionEnabled(fields, values, busy, action)) return
        if (action["confirm"]?.jsonPrimitive?.booleanOrNull == true && confirm.value != action) {
            confirm.value = action
            return
        }
        confirm.value = null
        // With submitFields false the payload is an empty object even when fields are shown. Any
        // IllegalArgumentException while building the payload shows its message and returns before
        // busy is set or anything is sent.
        val payload = try {
            if (action["submitFields"]?.jsonPrimitive?.booleanOrNull == false) JsonObject(emptyMap())
            else JsonObject(visibleFields.associate { element ->
                val field = element.jsonObject
                val id = field.getValue("id").jsonPrimitive.content
                // A field that was never edited has no entry in values, so its initial value is
                // sent in its place.
                id to moduleFieldJsonValue(field, values[id] ?: moduleFieldInitialValue(field))
            })
        } catch (failure: IllegalArgumentException) {
            error.value = failure.message ?: "No se pudo completar la operación."
            return
        }
        // Set synchronously, before the coroutine starts, so the next composition already disables
        // the fields and Cerrar.
        busy.value = true
        error.value = null
        actionScope.launch {
            try {
                onAction(action.getValue("actionId").jsonPrimitive.content, payload)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                error.value = failure.message ?: "No se pudo completar la operación."
            } finally {
                busy.value = false
            }
        }
    }

    // A pending confirmation is cleared at once. onDismiss runs only after the dismiss action's
    // onAction call returns.
    fun close() {
        confirm.value = null
        actionScope.launch {
            dismiss?.let { onAction(it.getValue("actionId").jsonPrimitive.content, JsonObject(emptyMap())) }
            onDismiss()
        }
    }

    // Cerrar is disabled while busy, and closeEnabled receives the same flag.
    PreviewAwareAlertDialog(
        onDismissRequest = { close() },
        confirmButton = { GamepadTextButton({ close() }, enabled = !busy.value) { Text("Cerrar") } },
        title = model["title"]?.jsonPrimitive?.content?.let { title -> { LocalizedText(title) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                model["text"]?.jsonPrimitive?.content?.let { LocalizedText(it) }
                visibleFields.forEach { element ->
                    val field = element.jsonObject
                    val id = field.getValue("id").jsonPrimitive.content
                    // Shows the raw draft, which is empty when untyped, while the payload falls
                    // back to the initial value. Edits go through form.edit, so they stay for as
                    // long as the form is kept.
                    ModulePanelField(field, values[id].orEmpty(), !busy.value) { form.edit(id, it) }
                }
                error.value?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
                // While a confirmation is pending, the action buttons are replaced by the
                // question, so only the asked action can go ahead or be cancelled.
                val asked = confirm.value
                if (asked != null) {
                    ConfirmOperationQuestion()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GamepadTextButton({ request(asked) }) { ConfirmLabel() }
                        GamepadTextButton({ confirm.value = null }) { CancelLabel() }
                    }
                } else actions.forEach { action ->
                    ChromeButton(
                        label = action.getValue("label").jsonPrimitive.content,
                        onClick = { request(action) },
                        enabled = actionEnabled(fields, values, busy, action),
                    )
                }
            }
        },
        closeEnabled = !busy.value,
    )
}

/** One field of the form: a text (password hides it, json takes several lines), a switch (checkbox) or its options (select). */
@Composable
private fun ModulePanelField(field: JsonObject, value: String, enabled: Boolean, onValue: (String) -> Unit) {
    // A missing or unknown kind falls through to the plain text field.
    val kind = field["kind"]?.jsonPrimitive?.content
    val label = field["label"]?.jsonPrimitive?.content.orEmpty()
    when (kind) {
        "checkbox" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A checkbox stores the strings "true" or "false", and any other stored value shows as
            // off.
            Switch(value == "true", { onValue(it.toString()) }, enabled = enabled)
            LocalizedText(label)
        }
        "select" -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText(label)
            field["options"]?.jsonArray.orEmpty().map(JsonElement::jsonObject).forEach { option ->
                // Options are kept as their value's JSON text, as the form's values hold them.
                val choice = option["value"].toString()
                // An option is selected only when the stored text matches its JSON text exactly.
                // An option without a label shows that text instead.
                ChromeButton(option["label"]?.jsonPrimitive?.content ?: choice, { onValue(choice) }, selected = value == choice, enabled = enabled)
            }
        }
        else -> OutlinedTextField(
            value,
            onValue,
            Modifier.fillMaxWidth().gamepadTextField(),
            enabled = enabled,
            label = { LocalizedText(label) },
            singleLine = kind != "json",
            visualTransformation = if (kind == "password") PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}
