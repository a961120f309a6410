/*
 * Renders one saved game either as a selection tile or as a bordered card with artwork, a title, a
 * subtitle and an options menu. When selecting is true it hands off to GameTile and returns early,
 * so the card's menu and long-press handling never apply there. Otherwise one modifier carries
 * both gamepad activation and touch clicks. The same Details block sits beside the artwork in list
 * mode or under it in grid mode. The menu's open flag is local remembered state, and deletion is
 * reachable only through that menu.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.GameCardTitle
import com.pelririo.nelkano.ui.components.GameTile
import com.pelririo.nelkano.ui.components.GamepadDropdownMenu
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.components.localized
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

@Composable
fun SavedGameCard(
    save: SavedGame,
    index: Int,
    list: Boolean,
    selecting: Boolean,
    selected: Boolean,
    enabled: Boolean,
    deletionEnabled: Boolean,
    onOpen: () -> Unit,
    onStartSelection: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered per card, so the flag survives recomposition but resets when the card leaves
    // composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // Slot 6 holds the autosave.
    val slotLabel = if (save.slot == AUTO_SAVE_SLOT) {
        "Autoguardado".localized()
    } else "S${save.slot}"
    // Falls back to the raw system id when the name map has no entry, so the subtitle always has a
    // system part.
    val systemName = LocalGameSystemNames.current[save.game.systemId] ?: save.game.systemId
    // Only external bindings add an engine label, cut to the text after the last slash, so
    // "a/b/core" gives "core" and an id without a slash stays whole. It is null when there is no
    // binding or the binding is not external.
    val engineName = save.binding?.takeIf { it.external }?.engineId?.substringAfterLast('/')
    // Null unless deletion is enabled, so combinedClickable registers no long click and the
    // gamepad secondary action gets null when deletion is off.
    val openSelection = onStartSelection.takeIf { deletionEnabled }
    // In selection mode the tile gets a null onClick when the card is disabled, so it cannot be
    // opened.
    if (selecting) {
        GameTile(
            title = save.game.title,
            subtitle = slotLabel,
            index = index,
            artwork = save.thumbnail ?: save.game.artwork,
            list = list,
            selectionMode = true,
            selected = selected,
            onClick = onOpen.takeIf { enabled },
        )
        // The early return skips the Surface entirely, so selection mode shows no options button
        // or menu.
        return
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = SkinShape(9.dp),
        color = NelkanoColors.surface,
        border = BorderStroke(1.dp, NelkanoColors.border),
    ) {
        // Gamepad focus and clicks come before padding, so the whole card, including its 8.dp
        // inset, responds to input.
        val cardModifier = Modifier
            .fillMaxWidth()
            .gamepadFocus(onActivate = onOpen, enabled = enabled, onSecondary = openSelection)
            .combinedClickable(
                enabled = enabled,
                onClick = onOpen,
                onLongClick = openSelection,
            )
            .padding(8.dp)

        // A local composable shared by both layouts. As a RowScope extension it can use weight and
        // align, so it must be called inside a Row.
        @Composable
        fun RowScope.Details() {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                GameCardTitle(title = save.game.title)
                // listOfNotNull drops a null engine name, so the subtitle has two parts, as in "S2
                // · X", or three, as in "S2 · X · core".
                val subtitle = listOfNotNull(
                    slotLabel,
                    systemName,
                    engineName,
                ).joinToString(" · ")
                // minLines equals maxLines, so every card reserves two lines and card heights
                // match whether or not the subtitle wraps.
                LocalizedText(
                    text = subtitle,
                    color = NelkanoColors.muted,
                    fontSize = 12.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    minLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Box(Modifier.align(Alignment.Top)) {
                // Disabled without deletion, because deleting is the menu's only item.
                GamepadTextButton(
                    onClick = { menuExpanded = true },
                    enabled = deletionEnabled,
                    modifier = Modifier
                        .size(27.dp)
                        .semantics { contentDescription = "Opciones del guardado" },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("⋮", color = NelkanoColors.muted, fontSize = 21.sp) }
                GamepadDropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    width = 158.dp,
                ) {
                    GamepadDropdownMenuItem(
                        text = { Text("Eliminar guardado") },
                        enabled = deletionEnabled,
                        onClick = { menuExpanded = false; onDelete() },
                    )
                }
            }
        }

        if (list) {
            Row(
                modifier = cardModifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GameArtwork(
                    index = index,
                    artwork = save.thumbnail ?: save.game.artwork,
                    modifier = Modifier
                        .fillMaxWidth(0.31f)
                        .aspectRatio(4f / 3f)
                        .clip(SkinShape(5.dp)),
                )
                Details()
            }
        } else {
            Column(
                modifier = cardModifier,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GameArtwork(
                    index = index,
                    artwork = save.thumbnail ?: save.game.artwork,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f)
                        .clip(SkinShape(5.dp)),
                )
                // In grid mode Details is wrapped in a Row, because it needs RowScope for weight
                // and align.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) { Details() }
            }
        }
    }
}
