package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Same adapter as ControlEditorSendRef1: forwards each (type, payload) to controlEditorDialogSend
 * with the bound scope and emit.
 */
internal class ControlEditorSendRef3(
    private val scope: CoroutineScope,
    private val emit: State<suspend (String, JsonObject) -> Unit>
) : (String, JsonObject) -> Unit {
    override fun invoke(type: String, payload: JsonObject) {
        controlEditorDialogSend(scope, emit, type, payload)
    }
}
