/*
 * Renders module-defined rows and actions that arrive as JSON objects. A row shows an optional
 * icon, a label and an optional subtitle, then one icon button for each entry in its "actions"
 * array. The second composable draws a single action as an icon and a label. The caller decides
 * whether each action is enabled through the enabled callback, and a click passes that same action
 * object back through onAction. The compactCards flag switches between a bordered card with
 * smaller sizes and a plain full-width row with a divider under it.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun ModuleInlineActionRow(
    row: JsonObject,
    moduleId: ModuleId,
    extensions: ExtensionUi,
    enabled: (JsonObject) -> Boolean,
    onAction: (JsonObject) -> Unit,
    compactCards: Boolean = false
) {
    val shape = SkinShape(radius = 10.dp)
    // In compact mode the card has a minimum height of 44dp, a surface fill, a 1dp border in the
    // same shape and 8dp of horizontal inner padding; otherwise no card styling is added.
    val cardModifier = if (compactCards) {
        Modifier.heightIn(min = 44.dp).background(NelkanoColors.surface, shape).border(1.dp, NelkanoColors.border, shape).padding(horizontal = 8.dp)
    } else {
        Modifier
    }
    Column {
        // cardModifier comes before the vertical padding, so that padding sits inside the card's
        // background and border.
        Row(
            Modifier.fillMaxWidth().then(cardModifier).padding(vertical = if (compactCards) 4.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is drawn only when the row has an "icon" key; jsonPrimitive throws if that
            // value is an object or array.
            row["icon"]?.jsonPrimitive?.content?.let { icon ->
                ModuleIcon(
                    extensions,
                    moduleId,
                    icon,
                    "",
                    Modifier.padding(end = 4.dp).size(if (compactCards) 17.dp else 26.dp),
                    tint = if (compactCards) NelkanoColors.primary else null
                )
            }
            // weight(1f) gives the text column all the leftover width, which keeps the action
            // buttons at the row's end.
            Column(Modifier.weight(1f)) {
                // getValue throws NoSuchElementException when "label" is missing, so every row and
                // every action must carry one.
                LocalizedText(
                    row.getValue("label").jsonPrimitive.content,
                    fontSize = if (compactCards) 14.sp else 16.sp,
                    fontWeight = if (compactCards) FontWeight.SemiBold else null
                )
                val subtitle = row["subtitle"]?.jsonPrimitive?.content
                if (subtitle != null) LocalizedText(subtitle, color = NelkanoColors.muted, fontSize = if (compactCards) 11.sp else 12.sp)
            }
            // With no "actions" key the row has no buttons; if the value is not an array,
            // jsonArray throws.
            val actions = row["actions"]?.jsonArray ?: emptyList()
            actions.forEach { actionElement ->
                val action = actionElement.jsonObject
                val label = action.getValue("label").jsonPrimitive.content
                val actionEnabled = enabled(action)
                // Disabled is checked first, so a disabled destructive action uses the disabled
                // color, not the error color.
                val color = when {
                    !actionEnabled -> NelkanoColors.disabled
                    action["destructive"]?.jsonPrimitive?.booleanOrNull == true -> MaterialTheme.colorScheme.error
                    else -> NelkanoColors.text
                }
                // The label becomes the semantics content description, so screen readers announce
                // it although the button shows only an icon. Button and icon sizes are 34dp and
                // 17dp in compact mode, or 48dp and 24dp otherwise.
                ChromeButton(
                    label = label,
                    onClick = { onAction(action) },
                    modifier = Modifier.size(if (compactCards) 34.dp else 48.dp)
                        .semantics { contentDescription = label },
                    enabled = actionEnabled,
                    content = {
                        ModuleIcon(
                            extensions,
                            moduleId,
                            action["icon"]?.jsonPrimitive?.content,
                            "",
                            Modifier.size(if (compactCards) 17.dp else 24.dp),
                            tint = color
                        )
                    },
                    compact = compactCards
                )
            }
        }
        // Only plain rows get a divider, because compact cards already have their own border.
        if (!compactCards) HorizontalDivider(color = NelkanoColors.border)
    }
}

/**
 * Draws one action as an optional 22dp icon followed by its 14sp label, both in the same color.
 */
@Composable
internal fun ModuleActionLabel(action: JsonObject, moduleId: ModuleId, extensions: ExtensionUi, enabled: Boolean) {
    val color = when {
        !enabled -> NelkanoColors.disabled
        // booleanOrNull returns null for anything other than a true or false literal, so such a
        // "primary" value falls through to the text color.
        action["primary"]?.jsonPrimitive?.booleanOrNull == true -> NelkanoColors.onPrimary
        else -> NelkanoColors.text
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        action["icon"]?.jsonPrimitive?.content?.let { ModuleIcon(extensions, moduleId, it, "", Modifier.size(22.dp), tint = color) }
        LocalizedText(action.getValue("label").jsonPrimitive.content, color = color, fontSize = 14.sp)
    }
}
