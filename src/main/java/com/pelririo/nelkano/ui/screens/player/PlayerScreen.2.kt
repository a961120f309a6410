package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.PlayerPresentation
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.ChromeIconButton
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.GlobalModuleHeaderActions
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_settings
import com.pelririo.nelkano.ui.theme.NelkanoColors

@Composable
private fun RowScope.PlayerHeader(
    showPause: Boolean,
    active: SessionState.Active?,
    onPauseToggle: (Boolean) -> Unit,
    presentation: PlayerPresentation?,
    onOperation: (PlayerOperation, Int) -> Unit,
    fullscreen: Boolean,
    fullscreenState: MutableState<Boolean>,
    stretchState: MutableState<Boolean>,
    screenModeState: MutableState<Int>,
    selectedSlotState: MutableState<Int>,
    extensionUi: ExtensionUi,
    uiContext: UiContext,
    onModuleAction: (String) -> Unit,
    onExit: () -> Unit,
    settingsState: MutableState<Boolean>,
) {
    // Pause and fullscreen need both the flag and an active session, since both read its state.
    if (showPause && active != null) {
        ChromeButton(if (active.paused) "▶" else "Ⅱ", { onPauseToggle(!active.paused) }, enabled = active.pauseAllowed)
        // Sends the opposite of the current fullscreen flag, e.g. 1 when not fullscreen, so each
        // press toggles.
        ChromeButton("⛶", { applyPresentationOperation(presentation, onOperation, fullscreenState, stretchState, screenModeState, selectedSlotState, PlayerOperation.FULLSCREEN, if (!fullscreen) 1 else 0) })
    }
    GlobalModuleHeaderActions(extensionUi, onModuleAction, uiContext, false)
    if (active != null) ChromeIconButton("Ajustes", { settingsState.value = true }, icon = Res.drawable.ui_settings)
    ChromeIconButton("Salir", onExit, icon = Res.drawable.ui_back)
}

// Handles a player action identified by its name; unknown names are ignored.
private fun handlePlayerAction(
    keyboardInPlace: Boolean,
    onKeyboard: () -> Unit,
    active: SessionState.Active?,
    onPauseToggle: (Boolean) -> Unit,
    canLoad: Boolean,
    canSave: Boolean,
    fullscreen: Boolean,
    stretch: Boolean,
    keyboardState: MutableState<Boolean>,
    slotActionState: MutableState<SlotAction?>,
    presentation: PlayerPresentation?,
    onOperation: (PlayerOperation, Int) -> Unit,
    fullscreenState: MutableState<Boolean>,
    stretchState: MutableState<Boolean>,
    screenModeState: MutableState<Int>,
    selectedSlotState: MutableState<Int>,
    menuOpenState: MutableState<Boolean>,
    action: String,
) {
    // "LOAD" and "SAVE" only open the slot picker when allowed, and "PAUSE" does nothing while
    // pausing is not allowed.
    when (action) {
        "PAUSE" -> if (active != null && active.pauseAllowed) onPauseToggle(!active.paused)
        "STRETCH" -> applyPresentationOperation(presentation, onOperation, fullscreenState, stretchState, screenModeState, selectedSlotState, PlayerOperation.STRETCH, if (!stretch) 1 else 0)
        "LOAD" -> if (canLoad) slotActionState.value = SlotAction.LOAD
        "SCREEN_MODE" -> menuOpenState.value = true
        "FULLSCREEN" -> applyPresentationOperation(presentation, onOperation, fullscreenState, stretchState, screenModeState, selectedSlotState, PlayerOperation.FULLSCREEN, if (!fullscreen) 1 else 0)
        "SAVE" -> if (canSave) slotActionState.value = SlotAction.SAVE
        "KEYBOARD" -> if (keyboardInPlace) keyboardState.value = !keyboardState.value else onKeyboard()
    }
}

// Forwards the operation to the presentation when there is one, otherwise applies it to local state.
private fun applyPresentationOperation(
    presentation: PlayerPresentation?,
    onOperation: (PlayerOperation, Int) -> Unit,
    fullscreenState: MutableState<Boolean>,
    stretchState: MutableState<Boolean>,
    screenModeState: MutableState<Int>,
    selectedSlotState: MutableState<Int>,
    operation: PlayerOperation,
    value: Int,
) {
    // With a presentation, local state is left untouched and only the callback runs, so the local
    // fields are just a fallback for when none exists.
    if (presentation != null) {
        onOperation(operation, value)
    } else {
        // Booleans travel as 1 for on and 0 for off; any other value turns the flag off.
        // Operations outside these four are dropped when there is no presentation.
        when (operation) {
            PlayerOperation.FULLSCREEN -> fullscreenState.value = value == 1
            PlayerOperation.STRETCH -> stretchState.value = value == 1
            PlayerOperation.SCREEN_MODE -> screenModeState.value = value
            PlayerOperation.SELECT_SLOT -> selectedSlotState.value = value
            else -> {}
        }
    }
}

@Composable
private fun PlayerText(text: String) {
    LocalizedText(text)
}

@Composable
private fun PlayerTextButton(label: String, textState: MutableState<String>) {
    // Writes the label into textState, not the shown "Aceptar" text.
    GamepadTextButton(
        onClick = { textState.value = label },
    ) { LocalizedText("Aceptar") }
}

@Composable
private fun ColumnScope.PlayerFloatingPanel(
    presentation: PlayerPresentation?,
    onOperation: (PlayerOperation, Int) -> Unit,
    fullscreenState: MutableState<Boolean>,
    stretchState: MutableState<Boolean>,
    screenModeState: MutableState<Int>,
    selectedSlotState: MutableState<Int>,
    mode: Int,
    menuOpenState: MutableState<Boolean>,
) {
    LocalizedText("Pantalla visible", color = NelkanoColors.muted, fontSize = 12.sp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list position is the screen mode value sent, so "Ambas" is 0, "Superior" 1 and
        // "Inferior" 2; reordering the labels changes which mode each button applies.
        listOf("Ambas", "Superior", "Inferior").forEachIndexed { index, label ->
            ChromeButton(label, {
                applyPresentationOperation(presentation, onOperation, fullscreenState, stretchState, screenModeState, selectedSlotState, PlayerOperation.SCREEN_MODE, index)
                // Closes the menu after any choice, even when the presentation handles the change.
                menuOpenState.value = false
            }, Modifier.weight(1f), selected = mode == index)
        }
    }
}
