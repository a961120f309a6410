/*
 * Composables for the player screen: a quick save/load slot picker, a header row, a floating
 * dialog panel, and a sort key for player settings entries. The slot panel turns each slot click
 * into one save or one load, and closes the picker first through onAction(null). The header and
 * floating panel take caller-supplied content lambdas for their actions and body.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.NelkanoModalFrame
import com.pelririo.nelkano.ui.components.PreviewAwareDialog
import com.pelririo.nelkano.ui.theme.NelkanoColors


@Composable
private fun QuickSlotsPanel(
    action: SlotAction,
    active: SessionState.Active,
    page: Int,
    onAction: (SlotAction?) -> Unit,
    canSave: Boolean,
    onSave: (Int) -> Unit,
    canLoad: Boolean,
    onLoad: (Int) -> Unit
) {
    val saving = action == SlotAction.SAVE
    // Every captured value is a remember key, so a new lambda is built whenever any of them
    // changes and a click never uses a stale callback or slot list.
    val onSlotClick = remember(onAction, saving, canSave, onSave, canLoad, active, onLoad) {
        { slot: Int ->
            onAction(null)
            // When saving is not allowed, or loading is not allowed, the click only closes the
            // picker.
            if (saving && canSave) onSave(slot)
            // Only occupied slots can be loaded.
            if (!saving && canLoad && slot in active.slots) onLoad(slot)
        }
    }
    QuickSaveSlots(active.game.id.value, active.slots, page, saving, !saving, onSlotClick)
}

@Composable
fun PlayerHeader(title: String, systemId: String?, actions: @Composable RowScope.() -> Unit) =
    Row(
        Modifier.fillMaxWidth().height(PlayerHeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the width left over after the actions, so long titles
        // ellipsize instead of pushing the actions off the row.
        Column(Modifier.weight(1f).padding(start = 2.dp)) {
            LocalizedText(
                title,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The id is looked up in the system-name map and shown raw if the map has no entry. A
            // null id becomes an empty line, so the header keeps both text lines.
            val systemTitle = systemId
                ?.let { LocalGameSystemNames.current[it] ?: it }
            LocalizedText(
                text = systemTitle.orEmpty(),
                color = NelkanoColors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        actions()
    }

@Composable
fun PlayerFloatingPanel(title: String, close: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform default width lets the frame's 520.dp maxWidth set the dialog
    // width.
    PreviewAwareDialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        NelkanoModalFrame(
            title = @Composable {
                LocalizedText(title, fontWeight = FontWeight.Bold, fontSize = 18.sp, letterSpacing = 0.sp)
            },
            onClose = close,
            maxWidth = 520.dp,
            scrollBody = true,
            body = body
        )
    }
}

// Sort position of a player settings entry; unlisted entries go last.
internal fun playerSettingsOrder(module: String, id: String) = when {
    // Both module and id must match. For example, "autosave-player" under any module other than
    // "nelkano.basics" falls to 4.
    module == "nelkano.basics" && id == "autosave-player" -> 0
    module == "nelkano.control-editor" && id == "editor" -> 1
    module == "nelkano.multiplayer" && id == "online-settings" -> 2
    module == "nelkano.basics" && id == "streaming-player" -> 3
    else -> 4
}
