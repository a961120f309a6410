/*
 * Draws a picker of quick-save slots: six numbered slots in two rows of three, then a full-width
 * auto slot that appears only when enabled and saved. QuickSaveSlots lays out the grid and looks
 * up each saved slot's thumbnail in the LocalSavedArtwork composition local, keyed by game id and
 * slot. Slot draws one tile, and the caller's onSelect receives the slot number. Nothing is stored
 * here, so the caller owns the selection and passes it back as selectedSlot.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.LocalSavedArtwork
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

@Composable
fun QuickSaveSlots(
    gameId: String,
    savedSlots: List<Int>,
    selectedSlot: Int,
    allowEmpty: Boolean = true,
    showAuto: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    // Only slots listed in savedSlots look up artwork, so stale images under empty slots are never
    // shown.
    val savedArtwork = LocalSavedArtwork.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        for (row in 0..1) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                for (column in 0..2) {
                    // Maps grid position to slot number row by row, e.g. row 1, column 2 gives 1 *
                    // 3 + 2 = 5, so the grid covers slots 0 to 5.
                    val slot = row * 3 + column
                    val hasSave = slot in savedSlots
                    // Each tile gets an equal weight, so the three tiles in a row share its width
                    // evenly.
                    Slot(slot, hasSave, if (hasSave) savedArtwork["$gameId:$slot"] else null,
                        slot == selectedSlot, allowEmpty, { onSelect(slot) }, Modifier.weight(1f))
                }
            }
        }
        // Slot 6 is the auto-save slot, shown only once it holds a save.
        if (showAuto && AUTO_SAVE_SLOT in savedSlots) {
            // The auto tile is passed hasSave = true, so it stays enabled even when allowEmpty is
            // false.
            Slot(AUTO_SAVE_SLOT, true, savedArtwork["$gameId:$AUTO_SAVE_SLOT"], AUTO_SAVE_SLOT == selectedSlot,
                allowEmpty, { onSelect(AUTO_SAVE_SLOT) }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun Slot(
    slot: Int,
    hasSave: Boolean,
    artwork: VideoScreen?,
    selected: Boolean,
    allowEmpty: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier,
) {
    // The label also forms the test tag, so tests find tiles as "quick-save:S0" to "quick-save:S5"
    // and "quick-save:Auto".
    val label = if (slot == AUTO_SAVE_SLOT) "Auto" else "S$slot"
    // A slot is disabled only when empty slots are not allowed and it holds no save. This blocks
    // both the gamepad focus action and the radio-button click, and greys the label.
    val enabled = allowEmpty || hasSave
    val shape = SkinShape(8.dp)
    Column(
        modifier
            .testTag("quick-save:$label")
            .clip(shape)
            .background(if (selected) NelkanoColors.primarySoft else NelkanoColors.surface)
            .border(1.dp, if (selected) NelkanoColors.primary else NelkanoColors.border, shape)
            .gamepadFocus(onSelect, enabled = enabled)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The thumbnail area has a fixed 20 dp height, so every tile keeps the same size whether
        // or not it has artwork.
        Box(
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .clip(SkinShape(4.dp))
                .background(NelkanoColors.background),
            contentAlignment = Alignment.Center,
        ) {
            // Artwork is given only for saved slots, so the fallback text marks a saved slot with
            // no capture apart from an empty one, which shows a dash.
            if (artwork != null) {
                GameArtwork(
                    0,
                    Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = "Captura del guardado $label" },
                    artwork,
                    ContentScale.Fit,
                )
            } else LocalizedText(
                if (hasSave) "Sin captura" else "—",
                color = NelkanoColors.muted,
                fontSize = 10.sp,
                lineHeight = 12.sp,
                maxLines = 1,
            )
        }
        LocalizedText(label, color = if (enabled) NelkanoColors.text else NelkanoColors.disabled, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 15.sp, maxLines = 1)
        // The status line follows hasSave alone, not whether the slot is enabled or selected.
        LocalizedText(if (hasSave) "Guardado" else "Vacío", color = NelkanoColors.muted, fontSize = 10.sp, lineHeight = 13.sp, maxLines = 1)
    }
}
