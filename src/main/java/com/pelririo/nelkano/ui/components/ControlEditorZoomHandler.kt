/*
 * Turns pinch and pan gestures on the panel into "zoom" messages, unless the panel is in preview
 * mode. Each transform event from detectTransformGestures leads to one controlEditorDialogSend
 * call on the stored scope. Rotation values are ignored.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ControlEditorZoomHandler(
    private val preview: Boolean,
    private val scope: CoroutineScope,
    private val emit: State<suspend (String, JsonObject) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // In preview mode, returning here means no gesture detection starts at all.
        if (preview) return
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
            controlEditorDialogSend(
                scope,
                emit,
                "zoom",
                buildJsonObject {
                    // The zoom value is the scale change since the previous event, not the total
                    // scale.
                    put("factor", zoom)
                    put("previousX", centroid.x)
                    put("previousY", centroid.y)
                    // The new point is the centroid moved by the pan. For example, centroid (100,
                    // 200) with pan (10, -5) gives x 110 and y 195.
                    put("x", centroid.x + pan.x)
                    put("y", centroid.y + pan.y)
                }
            )
        }
    }
}
