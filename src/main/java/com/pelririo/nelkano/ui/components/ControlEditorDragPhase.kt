/*
 * Completes a drag by sending the caller's prepared start message, then one message with the given
 * phase at the final position. Both messages go through controlEditorDialogEmit(emit) in that
 * order. The shared drag preview state is then reset through controlEditorDialogClearDrag.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ControlEditorDragPhase(
    private val startMessage: JsonObject,
    private val emit: State<suspend (String, JsonObject) -> Unit>,
    private val phase: String,
    private val finalPosition: Offset,
    private val drag: MutableState<ControlDragPreview?>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(launchScope: CoroutineScope) {
        try {
            // The stored start message is sent first, so the phase message below always follows a
            // start.
            controlEditorDialogEmit(emit)("drag", startMessage)
            controlEditorDialogEmit(emit)(
                "drag",
                buildJsonObject {
                    // The phase string is passed through unchanged from the caller, and the
                    // coordinates are the final pointer offset.
                    put("phase", phase)
                    put("x", finalPosition.x)
                    put("y", finalPosition.y)
                }
            )
        } finally {
            // The drag preview is cleared even when sending fails
            controlEditorDialogClearDrag(drag, null)
        }
    }
}
