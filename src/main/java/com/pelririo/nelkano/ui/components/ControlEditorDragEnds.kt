/*
 * Sends a press-and-release pair of "drag" messages for one control. Each message goes straight
 * through controlEditorDialogEmit(emit), and the second call runs only after the first returns, so
 * the start always goes out before the end.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ControlEditorDragEnds(
    private val emit: State<suspend (String, JsonObject) -> Unit>,
    private val id: String,
    private val rect: Rect
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(launchScope: CoroutineScope) {
        // A start and an end event at the same point, both at the control's center
        controlEditorDialogEmit(emit)(
            "drag",
            buildJsonObject {
                // Only the start message carries the control id.
                put("id", id)
                put("phase", "start")
                put("x", rect.center.x)
                put("y", rect.center.y)
            }
        )
        controlEditorDialogEmit(emit)(
            "drag",
            buildJsonObject {
                // The end message has no id and only repeats the center coordinates.
                put("phase", "end")
                put("x", rect.center.x)
                put("y", rect.center.y)
            }
        )
    }
}
