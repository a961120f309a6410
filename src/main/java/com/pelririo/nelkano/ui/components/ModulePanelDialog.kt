package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.sdk.ModulePanel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A module's open panel: its title and text, one button per action (sent back to the module with
 * the action id) and Cerrar, which closes the panel.
 */
@Composable
internal fun ModulePanelDialog(
    panel: ModulePanel,
    onAction: (String, JsonObject) -> Unit,
    onDismiss: () -> Unit,
) {
    val model = panel.model
    val actions = model["actions"]?.jsonArray.orEmpty().map(JsonElement::jsonObject)
    PreviewAwareAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { GamepadTextButton(onDismiss) { Text("Cerrar") } },
        title = model["title"]?.jsonPrimitive?.content?.let { title -> { LocalizedText(title) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                model["text"]?.jsonPrimitive?.content?.let { LocalizedText(it) }
                actions.forEach { action ->
                    ChromeButton(
                        label = action.getValue("label").jsonPrimitive.content,
                        onClick = { onAction(action.getValue("actionId").jsonPrimitive.content, JsonObject(emptyMap())) },
                    )
                }
            }
        },
    )
}
