package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_collection
import com.pelririo.nelkano.ui.resources.ui_reset
import com.pelririo.nelkano.ui.resources.ui_save
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

@Composable
private fun PlayerMenuAction(
    label: String,
    icon: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = SkinShape(8.dp)
    // Save and load styling is keyed on the icon name and applies only when enabled, so a disabled
    // save button gets the plain surface fill and the disabled colour.
    val saveAction = enabled && icon == "save"
    val loadAction = enabled && icon == "load"
    val fill = when {
        saveAction -> NelkanoColors.primary
        loadAction -> NelkanoColors.primarySoft
        else -> NelkanoColors.surface
    }
    // Only an enabled save button gets a border in the primary colour; every other button uses the
    // regular border.
    val border = if (saveAction) NelkanoColors.primary else NelkanoColors.border
    val content = when {
        !enabled -> NelkanoColors.disabled
        saveAction -> NelkanoColors.onPrimary
        else -> NelkanoColors.text
    }
    // Names other than save, load and reset map to a "menu_" control icon; when that lookup gives
    // null, the button shows only its label.
    val iconResource = when (icon) {
        "save" -> Res.drawable.ui_save
        "load" -> Res.drawable.ui_collection
        "reset" -> Res.drawable.ui_reset
        else -> controlIcon("menu_$icon")
    }
    // Gamepad focus and click share the same enabled flag and handler, so controller and pointer
    // input always agree.
    Row(
        modifier
            .heightIn(min = 32.dp)
            .clip(shape)
            .background(fill)
            .border(1.dp, border, shape)
            .gamepadFocus(onClick = onClick, enabled = enabled)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        iconResource?.let {
            // The icon has no content description because the label beside it names the action.
            InterfaceIcon(
                icon = it,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = content,
            )
        }
        // The label is a localisation key, not display text.
        LocalizedText(
            key = label,
            color = content,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun MutableState<String>.update(value: String) {
    this.value = value
}

private fun MutableState<SlotAction?>.update(value: SlotAction?) {
    this.value = value
}
