/*
 * Turns a touch on a control into a drag. It finds the control under the first touch, publishes a
 * moving preview through dragState while the pointer moves, and on release launches emitDragResult
 * with the start message, an "end" or "cancel" type and the drop position. Input, the preview and
 * the emit callback are read through State holders, so each gesture sees their current values.
 * While dragState still holds a preview, new touches are consumed and ignored.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class ControlDragInputHandler(
    private val preview: Boolean,
    private val scope: CoroutineScope,
    private val inputState: State<ControlDragInput>,
    private val dragState: MutableState<ControlDragPreview?>,
    private val emitState: State<suspend (String, JsonObject) -> Unit>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // In preview mode no gestures are handled at all.
        if (preview) return@invoke

        awaitEachGesture {
            val down = awaitFirstDown(pass = PointerEventPass.Initial)
            val drag = inputState.value
            // lastOrNull means that where bounds overlap, the entry later in positions wins. A
            // touch outside every bound returns without consuming the down event.
            val moveId = drag.positions.entries
                .lastOrNull { (_, bounds) -> bounds.contains(down.position) }
                ?.key
                ?: return@awaitEachGesture

            if (dragState.value != null) {
                down.consume()
                return@awaitEachGesture
            }
            down.consume()
            // The touched control joins the selection, and toSet drops it if it was already
            // selected.
            val ids = (drag.selected + moveId).toSet()
            val startType = drag.startMessage(moveId, down.position, ids)
            var offset = Offset.Zero
            var dragging = false
            var released = false
            var current = ControlDragPreview(drag.positions, ids, Offset.Zero)
            dragState.value = current
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // If the original pointer's change vanishes, the loop ends with released still
                    // false, so the finally block clears the preview.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    val delta = change.position - down.position
                    change.consume()
                    // Once the touch slop is exceeded the gesture stays a drag
                    dragging = dragging || delta.getDistance() >= viewConfiguration.touchSlop
                    if (dragging) {
                        current = ControlDragPreview(drag.positions, ids, drag.previewOffset(moveId, delta))
                        dragState.value = current
                        // Only offsets that do not block the drop are kept as the final position
                        if (!drag.blocksDrop(current, 4.dp.toPx())) offset = delta
                    }
                    if (!change.pressed) {
                        released = true
                        break
                    }
                }
            } finally {
                // Cancellation of the gesture coroutine also reaches this block, and it then takes
                // the clearing branch.
                if (released) {
                    dragState.value = ControlDragPreview(drag.positions, ids, drag.previewOffset(moveId, offset))
                    // A drag past slop whose last non-blocking offset stayed below slop, for
                    // example when every move was blocked, becomes "cancel". A plain tap gives
                    // "end" at the down position.
                    val type = if (dragging && offset.getDistance() < viewConfiguration.touchSlop) "cancel" else "end"
                    // The suspend emit is launched in scope, so the finally block itself never
                    // suspends.
                    scope.launch {
                        emitDragResult(
                            startType,
                            emitState,
                            type,
                            down.position + offset,
                            dragState
                        )
                    }
                } else {
                    dragState.value = null
                }
            }
        }
    }
}
