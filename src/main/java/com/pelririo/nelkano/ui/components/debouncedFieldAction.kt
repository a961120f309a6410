/*
 * Sends an edited field's text to a field action after a 350 ms pause, skipping text that is
 * shorter than onChangeMinLength (1 by default) or was already sent.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun debouncedFieldAction(
    draft: ModulePanelFormValues,
    id: String,
    o: JsonObject,
    fieldActionScope: CoroutineScope,
    onAction: suspend (String, JsonObject) -> Unit,
    action: String,
    errorState: MutableState<String>,
) {
    val text = draft.pendingEmission(id) ?: return
    val minimumLength = o["onChangeMinLength"]?.jsonPrimitive?.intOrNull ?: 1
    if (text.length < minimumLength) return

    // Debounce: only emit if the value is still the same after the wait.
    delay(350)
    // If another edit arrived during the wait, this call gives up; marking the text emitted before
    // launching stops later calls from sending it again.
    if (draft.pendingEmission(id) != text) return
    draft.markEmitted(id, text)

    fieldActionScope.launch {
        runFieldAction(onAction, action, id, o, text, errorState)
    }
}
