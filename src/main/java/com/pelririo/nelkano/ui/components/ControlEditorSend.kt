/*
 * Stands in wherever a plain (type, payload) function is expected and turns each call into a
 * controlEditorDialogSend call with the scope and emit state fixed when the object was built.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Adapts controlEditorDialogSend to a plain (type, payload) callback, binding the coroutine scope
 * and emit state it forwards to.
 */
internal class ControlEditorSend(
    private val scope: CoroutineScope,
    private val emit: State<suspend (String, JsonObject) -> Unit>
) : (String, JsonObject) -> Unit {
    override fun invoke(type: String, payload: JsonObject) {
        controlEditorDialogSend(scope, emit, type, payload)
    }
}
