package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The control editor dialog's routines shared by its gesture and effect handlers: each message
 * goes to the emit callback the dialog holds at the time of sending.
 */
internal fun controlEditorDialogEmit(emit: State<suspend (String, JsonObject) -> Unit>): suspend (String, JsonObject) -> Unit =
    emit.value

internal fun controlEditorDialogSend(
    scope: CoroutineScope,
    emit: State<suspend (String, JsonObject) -> Unit>,
    type: String,
    payload: JsonObject
) {
    scope.launch { controlEditorDialogEmit(emit)(type, payload) }
}

internal fun controlEditorDialogClearDrag(drag: MutableState<ControlDragPreview?>, value: ControlDragPreview?) {
    drag.value = value
}

/** Sends the drag's start message and its closing phase at the final position, then clears the preview. */
internal suspend fun CoroutineScope.emitDragResult(
    startMessage: JsonObject,
    emit: State<suspend (String, JsonObject) -> Unit>,
    phase: String,
    finalPosition: Offset,
    drag: MutableState<ControlDragPreview?>
) = ControlEditorDragPhase(startMessage, emit, phase, finalPosition, drag)(this)
