/*
 * Turns a JSON action description into a header icon button whose label doubles as its
 * accessibility description; enabled and onClick pass through unchanged.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_profile
import com.pelririo.nelkano.ui.resources.ui_reset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun ModulePanelHeaderAction(action: JsonObject, enabled: Boolean, onClick: () -> Unit) {
    // getValue throws when label is absent, so every action object must carry it.
    val label = action.getValue("label").jsonPrimitive.content
    // Only the icon name profile selects the profile drawable; any other value falls back to
    // reset.
    PageHeaderIconButton(
        label = label,
        onClick = onClick,
        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = label },
        enabled = enabled,
        icon = when (action.getValue("icon").jsonPrimitive.content) {
            "profile" -> Res.drawable.ui_profile
            else -> Res.drawable.ui_reset
        },
    )
}
