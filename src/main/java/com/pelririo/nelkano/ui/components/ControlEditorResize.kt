/*
 * Reports a panel's size as a "resize" message once both sides are positive. Sending is handed to
 * controlEditorDialogSend on the stored scope, not on the effect scope passed to invoke. Inset
 * fields are added only for one module id.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.State
import com.pelririo.nelkano.sdk.ModulePanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ControlEditorResize(
    private val width: Int,
    private val height: Int,
    private val panel: ModulePanel,
    private val playerInsetX: Int,
    private val playerInsetY: Int,
    private val scope: CoroutineScope,
    private val emit: State<suspend (String, JsonObject) -> Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(effectScope: CoroutineScope) {
        // Any zero or negative side cancels the report. For example, width 800 with height 0 sends
        // nothing.
        if (width <= 0 || height <= 0) return
        controlEditorDialogSend(
            scope,
            emit,
            "resize",
            buildJsonObject {
                put("width", width)
                put("height", height)
                // Player insets are only reported by the control editor module itself
                if (panel.moduleId.value == "nelkano.control-editor") {
                    put("playerInsetX", playerInsetX)
                    put("playerInsetY", playerInsetY)
                }
            }
        )
    }
}
