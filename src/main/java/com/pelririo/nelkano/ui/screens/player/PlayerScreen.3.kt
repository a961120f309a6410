package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.PlayerPresentation
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.components.ExtensionSettingsRow
import com.pelririo.nelkano.ui.components.GamepadVolumeSlider
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.NativeEngineOptions
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.serialization.json.jsonPrimitive

// Content of the player screen's floating panel: the audio volume row, the quick-save
// slots, the save/load/reset actions, the engine options, the disk controls and the
// extension settings.
@Composable
internal fun ColumnScope.PlayerFloatingPanelContent(
    ui: ExtensionUi,
    context: UiContext,
    active: SessionState.Active,
    onEngineOptionChanged: (String, String) -> Unit,
    onDiskAction1: (String, Int) -> Unit,
    onDiskAction2: (String, Int, String, String) -> Unit,
    onDiskAction3: (String, String, String) -> Unit,
    onVolumeChange: (Int) -> Unit,
    selectedSlot: Int,
    presentation: PlayerPresentation,
    onPresentation: (PlayerOperation, String) -> Unit,
    actionState: MutableState<ActionStatus?>,
    pendingAction: MutableState<PendingAction?>,
    confirmState: MutableState<PendingConfirmation?>,
    menuState: MutableState<QuickSaveActionMenuState?>,
    saveEnabled: Boolean,
    slotActionState: MutableState<SlotAction?>,
    loadEnabled: Boolean,
    onReset: () -> Unit,
    onButtonClick: (ExtensionButton) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        LocalizedText("Audio", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LocalizedText("Volumen", color = NelkanoColors.muted, fontSize = 12.sp)
            GamepadVolumeSlider(
                active.volume,
                onVolumeChange,
                Modifier
                    .weight(1f)
                    .height(26.dp)
                    .semantics { contentDescription = "Volumen del emulador" }
            )
            LocalizedText(
                "${active.volume} %",
                color = NelkanoColors.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    val playerMenuButtons = ui.buttons(UiSlot.PLAYER_MENU, context)
    val settingsButtons = ui.buttons(UiSlot.EMULATION_SETTINGS_SECTION, context)
    // Player-menu buttons that carry a "menuAction" payload are drawn as action buttons in the row
    // below, so only those without one are listed here as settings, and none appears twice.
    val visibleButtons = settingsButtons + playerMenuButtons.filter { it.contribution.payload["menuAction"] == null }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LocalizedText("Guardados rápidos", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Choosing a slot runs SELECT_SLOT with the tapped slot as its argument.
        QuickSaveSlots(
            active.game.id.value,
            active.slots,
            selectedSlot
        ) { runPlayerOperation(presentation, onPresentation, actionState, pendingAction, confirmState, menuState, PlayerOperation.SELECT_SLOT, it) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // When the extension UI provides modular player actions, the row is built from its
            // player-menu buttons instead of the built-in save, load and reset buttons.
            if (ui.modularPlayerActions()) {
                // Actions missing from this list get index -1 and sort ahead of "save". The stable
                // sort keeps their original relative order, so ["reset", "x", "save"] becomes
                // ["x", "save", "reset"].
                val order = listOf("save", "load", "reset")
                // Buttons without a "menuAction" entry are dropped. An entry that is not a JSON
                // primitive makes jsonPrimitive throw rather than being skipped.
                playerMenuButtons.mapNotNull { button ->
                    button.contribution.payload["menuAction"]?.jsonPrimitive?.content?.let { action -> action to button }
                }.filterNot { (action, _) ->
                    active.game.systemId == "rpgmaker" && action in setOf("save", "load")
                }.sortedBy { (action, _) -> order.indexOf(action) }.forEach { (action, button) ->
                    PlayerMenuAction(
                        button.contribution.label,
                        action,
                        button.contribution.enabled,
                        Modifier.weight(1f)
                    ) { onButtonClick(button) }
                }
            } else {
                // Save and load are never offered for "rpgmaker" games, which matches the filter
                // in the modular branch.
                if (active.game.systemId != "rpgmaker") {
                    // The click only records the chosen action in slotActionState and does not
                    // save or load by itself.
                    PlayerMenuAction(
                        "Guardar",
                        "save",
                        saveEnabled,
                        Modifier.weight(1f)
                    ) { slotActionState.value = SlotAction.SAVE }
                    PlayerMenuAction(
                        "Cargar",
                        "load",
                        loadEnabled,
                        Modifier.weight(1f)
                    ) { slotActionState.value = SlotAction.LOAD }
                }
                // Reset is shown for every system but is enabled only when the core reports the
                // RESET capability.
                PlayerMenuAction(
                    "Reiniciar",
                    "reset",
                    active.capabilities.contains(CoreCapability.RESET),
                    Modifier.weight(1f)
                ) { onReset() }
            }
        }
    }
    // A null binding counts as not external, so the engine options are hidden.
    if (active.binding?.external == true) {
        LocalizedText("Opciones del motor", fontWeight = FontWeight.Bold)
        NativeEngineOptions(
            active.engineOptionDescriptors,
            active.engineOptions,
            onEngineOptionChanged
        )
    }
    PlayerDiskControls(active.session, onDiskAction1, onDiskAction2, onDiskAction3)
    if (visibleButtons.isNotEmpty()) {
        LocalizedText(
            "Opciones de la partida",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are ordered by label, regardless of which slot they came from.
            visibleButtons.sortedBy { it.contribution.label }.forEach { button ->
                ExtensionSettingsRow(button, ui, onButtonClick, true)
            }
        }
    }
}
