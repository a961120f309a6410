/*
 * Shows a module's chat panel as a dialog built from the panel.model JSON: the chat section, its
 * single field and the list of actions. Each button looks up the action id that the chat section
 * names under newAction, retryAction, cancelAction or sendAction, then sends it through onAction
 * in a coroutine. The draft text is kept locally until it is sent. The chat "state" string decides
 * which buttons appear and which are enabled.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A module's chat panel (layout "chat", checked by ChatPanelContracts): its messages, the status line, the one text
 * field that chat.field names and the send action with that text. The new-chat action, and while an answer is on its
 * way the cancel action, send nothing else; the retry action shows after an error. Closing sends the panel's dismiss
 * action, when it names one, and closes the panel.
 */
@Composable
internal fun ModuleChatDialog(
    panel: ModulePanel,
    onAction: suspend (String, JsonObject) -> Unit,
    onClose: () -> Unit,
) {
    val model = panel.model
    // getValue and the json* accessors throw when a key is missing or has the wrong type, so a
    // malformed model fails during composition.
    val chat = model.getValue("chat").jsonObject
    // single() throws unless "fields" holds exactly one entry.
    val field = model.getValue("fields").jsonArray.single().jsonObject
    val fieldId = field.getValue("id").jsonPrimitive.content
    // With no "actions", every lookup below returns null and all action buttons stay hidden.
    val actions = model["actions"]?.jsonArray.orEmpty().map(JsonElement::jsonObject)
    val messages: List<Any?> = chat.getValue("messages").jsonArray
    val state = chat.getValue("state").jsonPrimitive.content
    val scope = rememberCoroutineScope()
    // Coroutines that are already launched, and the close action, read the latest onAction through
    // this state instead of the one captured at first composition.
    val currentAction = rememberUpdatedState(onAction)
    // A new draftRevision from the module (after a send or a new chat) starts the draft again from the field.
    val draft = remember(chat["draftRevision"]) { mutableStateOf(moduleFieldInitialValue(field)) }
    // The close action is rebuilt whenever the model, onClose or the draft state changes. A new
    // draftRevision creates a new draft state, so it rebuilds close as well.
    val close = remember(model, onClose, draft) { ModuleChatDialogCloseAction(model, onClose, scope, draft, field, currentAction, fieldId) }
    // For example, chat {"sendAction": "send"} with actions [{"actionId": "send", "label":
    // "Enviar"}] gives that action. It returns null when the chat names nothing or no action
    // matches.
    fun action(name: String) = chat[name]?.jsonPrimitive?.content?.let { id -> actions.firstOrNull { it["actionId"]?.jsonPrimitive?.content == id } }
    fun run(action: JsonObject, withText: Boolean) {
        val id = action.getValue("actionId").jsonPrimitive.content
        // Only send passes withText, so its payload is {fieldId: draft converted by
        // moduleFieldJsonValue}. Every other action sends an empty object.
        val payload = buildJsonObject { if (withText) put(fieldId, moduleFieldJsonValue(field, draft.value)) }
        // The launch uses the dialog's composition scope, so a pending call is cancelled if the
        // dialog leaves the composition.
        scope.launch { currentAction.value(id, payload) }
    }
    // Back presses and outside taps go through the same close path as the Cerrar button.
    PreviewAwareDialog(onDismissRequest = close, properties = moduleChatWindowProperties()) {
        Column(Modifier.fillMaxSize().background(NelkanoColors.background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                LocalizedText(model.getValue("title").jsonPrimitive.content, Modifier.weight(1f), color = NelkanoColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                action("newAction")?.let { new -> ChromeButton(new.getValue("label").jsonPrimitive.content, { run(new, false) }) }
                GamepadTextButton(close) { Text("Cerrar") }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val message = ModuleChatDialogItem(messages, model)
                items(
                    count = messages.size,
                    key = ModuleChatDialogItemKey({ message -> (message as JsonObject).getValue("id").jsonPrimitive.content }, messages),
                    contentType = ModuleChatDialogItemContentType(ModuleChatDialogNoContentType, messages),
                ) { index -> message(this, index) }
            }
            LocalizedText(chat.getValue("status").jsonPrimitive.content, color = NelkanoColors.muted, fontSize = 12.sp)
            // Retry appears only in the "error" state, and only when the chat names a retry action
            // that exists.
            if (state == "error") action("retryAction")?.let { retry -> ChromeButton(retry.getValue("label").jsonPrimitive.content, { run(retry, false) }) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field is disabled only while the state is "offline". Edits stay local until
                // send.
                OutlinedTextField(draft.value, { draft.value = it }, Modifier.weight(1f).gamepadTextField(), enabled = state != "offline")
                val cancel = action("cancelAction")
                // Cancel replaces send only while the state is waiting or answering and a cancel
                // action exists. For example, "waiting" with no cancel action shows send, but
                // disabled, because send needs "ready" or "error" and a non-blank draft.
                if (cancel != null && state in setOf("waiting", "answering")) {
                    ChromeIconButton("Cancelar respuesta", { run(cancel, false) }, content = cancelReplyLabel)
                } else action("sendAction")?.let { send ->
                    ChromeButton(send.getValue("label").jsonPrimitive.content, { run(send, true) }, enabled = state in setOf("ready", "error") && draft.value.isNotBlank())
                }
            }
        }
    }
}

/**
 * Closes the chat: the draft goes back to the field's initial text, the panel's dismiss action (when it names one,
 * with no fields) goes to the module, then the panel closes.
 */
internal fun closeModuleChatDialog(
    model: JsonObject,
    onClose: () -> Unit,
    scope: CoroutineScope,
    draft: MutableState<String>,
    field: JsonObject,
    currentAction: State<suspend (String, JsonObject) -> Unit>,
    fieldId: String,
) {
    // The draft resets at once, before the launch, so the field is already back to its initial
    // text while the dismiss action is still running.
    draft.value = moduleFieldInitialValue(field)
    val dismiss = modulePanelDismissAction(model)?.getValue("actionId")?.jsonPrimitive?.content
    // onClose always runs inside the launched coroutine, even when there is no dismiss action to
    // send.
    scope.launch {
        // The coroutine waits for the dismiss action to return before onClose closes the panel.
        if (dismiss != null) currentAction.value(dismiss, buildJsonObject { })
        onClose()
    }
}
