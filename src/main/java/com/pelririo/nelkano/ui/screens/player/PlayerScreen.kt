/*
 * Builds the emulator player screen in Compose from a SessionState. PlayerScreen derives save,
 * load and presentation flags from the session, and uses rememberSaveable fallbacks only while the
 * session reports no presentation. It lays out a header, the game canvas, native engine controls
 * and extension button rows, with module actions and the in-game keyboard layered on top. Local
 * flags for the settings, screens and slot panels and for the keyboard decide which floating
 * panels open, and any open one blocks canvas input and hides floating module actions. The private
 * helpers send player actions and presentation operations either to the caller's callback or to
 * MutableState fallbacks, and PlayerFloatingPanelContent fills a panel with volume, quick slots,
 * save/load/reset actions, engine options, disk controls and extension settings.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.PlayerPresentation
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.TouchControlEvent
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.sdk.CapabilityId
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.SdkSessionReference
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.ChromeIconButton
import com.pelririo.nelkano.ui.components.ExtensionButtons
import com.pelririo.nelkano.ui.components.ExtensionSettingsRow
import com.pelririo.nelkano.ui.components.GameKeyboardInput
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.GamepadVolumeSlider
import com.pelririo.nelkano.ui.components.GlobalModuleFloatingActions
import com.pelririo.nelkano.ui.components.GlobalModuleHeaderActions
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.components.LocalGameKeyboardAvailable
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.NativeEngineControls
import com.pelririo.nelkano.ui.components.NativeEngineOptions
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_collection
import com.pelririo.nelkano.ui.resources.ui_reset
import com.pelririo.nelkano.ui.resources.ui_save
import com.pelririo.nelkano.ui.resources.ui_settings
import com.pelririo.nelkano.ui.screens.settings.EmulationSettings
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.serialization.json.jsonPrimitive

/**
 * Padding added inside the safe-drawing insets only when the player is not fullscreen, so windowed
 * content keeps a margin from the edges; fullscreen drops both.
 */
val PlayerWindowPadding = 12.dp
val PlayerHeaderHeight = 42.dp
/**
 * Vertical gap the main column puts between the header, status text, canvas, engine controls and
 * extension button rows.
 */
val PlayerSectionSpacing = 8.dp

@Composable
fun PlayerScreen(
    state: SessionState,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    onExit: () -> Unit,
    onPause: (Boolean) -> Unit,
    onKey: (Int, Boolean) -> Unit,
    onSave: (Int) -> Unit,
    onLoad: (Int) -> Unit,
    onTouch: (Int, Int, Boolean) -> Unit = { _, _, _ -> },
    onReset: () -> Unit = {},
    onVolume: (Int) -> Unit = {},
    onPresentation: (PlayerOperation, Int) -> Unit = { _, _ -> },
    surfaceRenderer: @Composable
    (SurfaceReference, Modifier) -> Unit = { _, _ -> },
    onEngineOption: (String, String) -> Unit = { _, _ -> },
    onNativeInput: (String, String, Double) -> Unit = { _, _, _ -> },
    onComposedPresentation: (Boolean) -> Unit = {},
    forceComposed: Boolean = false,
    onUnavailableGameKeyboard: () -> Unit = {},
    onTouchControl: ((TouchControlEvent) -> Unit)? = null,
    inputBlocked: Boolean = false,
    onListMedia: suspend (SessionReference) -> List<NativeMediaSlot> = { emptyList() },
    onChangeMedia: suspend (SessionReference, String, String) -> Unit = { _, _, _ -> },
    onReplaceMedia: suspend (SessionReference, String) -> Boolean = { _, _ -> false },
    unreadMessages: Int = 0,
    onMessages: (() -> Unit)? = null,
    onViewCapture: (() -> Unit)? = null
) {
    // Null for Opening, Unavailable and any other non-active state. That hides pause, settings,
    // save and load, and leaves presentation on the local fallbacks.
    val active = state as? SessionState.Active
    // When true the header stays visible even in fullscreen. The header pause button and the
    // corner module actions are left out, and system buttons get their own row below the canvas.
    val genericEngineControls = usesGenericEngineControls(active)
    val gameKeyboardAvailable = LocalGameKeyboardAvailable.current
    // Keyed on the session, so a new session, or losing the active one, starts with the in-game
    // keyboard hidden.
    var keyboardVisible by remember(active?.session) { mutableStateOf(false) }
    // Not keyed and not saveable: it stays set across session changes but resets when the state is
    // recreated. The settings panel itself only draws while a session is active.
    var settingsVisible by remember { mutableStateOf(false) }
    // Fallbacks used while the session does not report its own presentation.
    var fullscreenFallback by rememberSaveable { mutableStateOf(false) }
    var stretchFallback by rememberSaveable { mutableStateOf(false) }
    // Starts at 0; the screen-mode buttons in this file store their index, 0 to 2, as the mode.
    var screenModeFallback by rememberSaveable { mutableStateOf(0) }
    var screensVisible by remember { mutableStateOf(false) }
    var selectedSlotFallback by rememberSaveable { mutableStateOf(0) }
    // Which slot panel is open, save or load; null means none. Keyed on the session so an open
    // slot panel closes when the session changes.
    var slotAction by remember(active?.session) { mutableStateOf<SlotAction?>(null) }
    // False with no active session, because the capability check compares null with true. Also
    // false for rpgmaker games even when the core reports SAVE_STATES.
    val canUseSaveStates = active?.game?.systemId != "rpgmaker" && active?.capabilities?.contains(CoreCapability.SAVE_STATES) == true
    // Parsed as canUseSaveStates && (frame?.canSave ?: true). A session without frame info may
    // save, while a frame reporting canSave false blocks it.
    val canSave = canUseSaveStates && active?.frame?.canSave ?: true
    // Loading also needs at least one existing slot; a null slot list counts as empty.
    val canLoad = canUseSaveStates && active?.slots?.isNotEmpty() ?: false
    // When the session reports a presentation, its values win and the saved fallbacks are ignored.
    // The toggles below then send operations instead of editing the fallbacks.
    val presentation = active?.presentation
    val fullscreen = presentation?.fullscreen ?: fullscreenFallback
    val stretch = presentation?.stretch ?: stretchFallback
    val screenMode = presentation?.screenMode ?: screenModeFallback
    val selectedSlot = presentation?.selectedSlot ?: selectedSlotFallback
    // Opening and Unavailable also carry a game, so the header title and the extension context can
    // name it before the session is active.
    val presentationGame = when (state) {
        is SessionState.Active -> state.game
        is SessionState.Opening -> state.game
        is SessionState.Unavailable -> state.game
        else -> null
    }
    // Shared context handed to every extension lookup on this screen. With no active session the
    // capability set is empty. An active one adds input.send, plus saves.read and saves.write when
    // the core reports SAVE_STATES; unlike canUseSaveStates, this does not exclude rpgmaker.
    val context = UiContext(
        gameId = presentationGame?.id?.value,
        systemId = presentationGame?.systemId,
        session = active?.session?.let { session -> SdkSessionReference(session.id, session.generation) },
        capabilities = buildSet {
            if (active != null) {
                add(CapabilityId("input.send"))
                if (active.capabilities.contains(CoreCapability.SAVE_STATES)) {
                    add(CapabilityId("saves.read"))
                    add(CapabilityId("saves.write"))
                }
            }
        },
        surface = "emulation"
    )
    val extensionRevision = LocalExtensionRevision.current
    // Read on every composition (not remembered): buttons that a module contributes after the page
    // opens arrive as a state change and must show without a context or revision change.
    val systemButtons = extensions.buttons(UiSlot.PLAYER_SYSTEM_BUTTON, context)
    val controlButtons = extensions.buttons(UiSlot.PLAYER_ACTION, context)
    val globalButtons = extensions.buttons(UiSlot.APP_GLOBAL_ACTION, context)
    val floatingButtons = extensions.buttons(UiSlot.APP_FLOATING_ACTION, context)
    Box(
        Modifier
            .fillMaxSize()
            .background(NelkanoColors.background)
    ) {
        // Main layout. In fullscreen it skips insets and padding so the canvas runs edge to edge.
        Column(
            Modifier
                .fillMaxSize()
                .then(
                    if (fullscreen) {
                        Modifier
                    } else {
                        Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(PlayerWindowPadding)
                    }
                ),
            verticalArrangement = Arrangement.spacedBy(PlayerSectionSpacing)
        ) {
            // The header hides in fullscreen unless generic engine controls are in use. In that
            // case the corner module actions drawn at the Box level are not shown, so the header
            // is kept.
            if (!fullscreen || genericEngineControls) {
                PlayerHeader(presentationGame?.title ?: "Emulación", presentationGame?.systemId) {
                    if (active != null && !genericEngineControls) {
                        TextButton(onClick = { onPause(!active.paused) }) {
                            LocalizedText(if (active.paused) "Reanudar" else "Pausa")
                        }
                    }
                    TextButton(
                        onClick = {
                            if (presentation != null) {
                                // Value 1 turns fullscreen on and 0 turns it off, always the
                                // inverse of what is shown. Without a reported presentation the
                                // saved fallback flips instead.
                                onPresentation(PlayerOperation.FULLSCREEN, if (fullscreen) 0 else 1)
                            } else {
                                fullscreenFallback = !fullscreen
                            }
                        }
                    ) {
                        LocalizedText(if (fullscreen) "Salir de pantalla completa" else "Pantalla completa")
                    }
                    TextButton(onClick = { settingsVisible = true }) {
                        LocalizedText("Ajustes")
                    }
                    // Passes the current fullscreen flag, while the corner copy drawn over a
                    // fullscreen canvas passes false.
                    GlobalModuleHeaderActions(extensions, onAction, context, fullscreen)
                    TextButton(onClick = onExit) {
                        LocalizedText("Salir")
                    }
                }
            }
            // Unavailable sessions show their reason under the header; the canvas below still
            // composes, with a null session.
            if (state is SessionState.Unavailable) {
                LocalizedText(state.reason, color = NelkanoColors.muted)
            }
            val touchControlsVisible = LocalTouchGameControlsVisible.current
            // Native engine controls need the touch-controls local turned on, generic controls, an
            // active session and a non-empty control list; a null list counts as empty.
            val showEngineControls = touchControlsVisible && genericEngineControls && active != null && active.engineControls?.isNotEmpty() == true
            // The canvas is told an overlay is present when any panel or the keyboard is open,
            // when floating module buttons exist, when fullscreen shows global buttons in the
            // corner, or when the caller forces composed presentation.
            val showOverlay = forceComposed || settingsVisible || screensVisible || slotAction != null || keyboardVisible ||
                floatingButtons.isNotEmpty() || (fullscreen && globalButtons.isNotEmpty())
            // Canvas input stops whenever the caller blocks it or any panel or the keyboard is
            // open, so keys and touches do not reach the game under a panel.
            val canvasInputBlocked = inputBlocked || settingsVisible || screensVisible || slotAction != null || keyboardVisible
            PlayerCanvas(
                active,
                Modifier.weight(1f).fillMaxWidth(),
                onKey,
                onTouch,
                { command ->
                    // The on-screen system buttons send their action names (PAUSE, SAVE, ...).
                    when (command) {
                        "keyboard", "KEYBOARD" -> {
                            // Without the game keyboard the caller's handler runs instead, so a
                            // keyboard command always leads to one of the two outcomes.
                            if (gameKeyboardAvailable) {
                                keyboardVisible = true
                            } else {
                                onUnavailableGameKeyboard()
                            }
                        }
                        "pause", "PAUSE" -> {
                            if (active != null) {
                                onPause(!active.paused)
                            }
                        }
                        "save", "SAVE" -> {
                            // Save and load commands only open the slot panel when allowed;
                            // otherwise the command does nothing.
                            if (canSave) {
                                slotAction = SlotAction.SAVE
                            }
                        }
                        "load", "LOAD" -> {
                            if (canLoad) {
                                slotAction = SlotAction.LOAD
                            }
                        }
                        "screens", "SCREEN_MODE" -> {
                            // Opens the screens panel, which here offers only the stretch toggle.
                            screensVisible = true
                        }
                        "FULLSCREEN" -> if (presentation != null) onPresentation(PlayerOperation.FULLSCREEN, if (fullscreen) 0 else 1) else fullscreenFallback = !fullscreen
                        "STRETCH" -> if (presentation != null) onPresentation(PlayerOperation.STRETCH, if (stretch) 0 else 1) else stretchFallback = !stretch
                    }
                },
                stretch,
                screenMode,
                surfaceRenderer,
                extensions,
                systemButtons,
                onAction,
                showOverlay,
                onComposedPresentation,
                onTouchControl,
                canvasInputBlocked,
                unreadMessages,
                onMessages,
                onViewCapture,
                onNativeInput = onNativeInput
            )
            // Engine controls sit between the canvas and the extension rows. They get the pause
            // flag and the same native input callback the canvas receives.
            if (showEngineControls && active != null) {
                NativeEngineControls(active.session, active.engineControls, active.paused, onNativeInput)
            }
            // With generic controls the system buttons get their own row here; otherwise they
            // reach only the canvas, through systemButtons.
            if (genericEngineControls && systemButtons.isNotEmpty()) {
                ExtensionButtons(UiSlot.PLAYER_SYSTEM_BUTTON, context, extensions, onAction)
            }
            if (controlButtons.isNotEmpty()) {
                ExtensionButtons(UiSlot.PLAYER_ACTION, context, extensions, onAction)
            }
        }
        // In fullscreen without generic controls the header is hidden, so the module header
        // actions float in the top-end corner inside the safe insets. They hide while input is
        // blocked or any panel or the keyboard is open.
        if (fullscreen && !inputBlocked && !settingsVisible && !screensVisible && slotAction == null && !keyboardVisible &&
            !genericEngineControls
        ) {
            Row(
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(10.dp)
            ) {
                GlobalModuleHeaderActions(extensions, onAction, context, false)
            }
        }
        // Floating module actions follow the same hiding rule, and apply outside fullscreen too.
        if (!inputBlocked && !settingsVisible && !screensVisible && slotAction == null && !keyboardVisible) {
            GlobalModuleFloatingActions(extensions, onAction, context)
        }
        // The in-game keyboard exists only for rpgmaker games. It shows only while requested and
        // not paused, and dismissing it clears the request.
        if (gameKeyboardAvailable && active != null && active.game.systemId == "rpgmaker") {
            GameKeyboardInput(active.session, keyboardVisible && !active.paused) { keyboardVisible = false }
        }
    }
    // Remembers, per session, the last failure text the user dismissed, so the same text does not
    // reopen on each recomposition while a different text still does.
    var dismissedMessage by remember(active?.session) { mutableStateOf<String?>(null) }
    // Only messages that start with the Spanish "No se " prefix count as failures and open the
    // dialog; other messages show nothing here.
    val failureMessage = active?.message?.takeIf { it.startsWith("No se ") }
    if (failureMessage != null && failureMessage != dismissedMessage) {
        PreviewAwareAlertDialog(
            onDismissRequest = { dismissedMessage = failureMessage },
            confirmButton = {
                TextButton(onClick = { dismissedMessage = failureMessage }) {
                    LocalizedText("Aceptar")
                }
            },
            title = { LocalizedText("Aviso") },
            text = { LocalizedText(failureMessage) }
        )
    }
    if (screensVisible) {
        PlayerFloatingPanel("Pantallas", { screensVisible = false }) {
            val stretched = presentation?.stretch ?: stretchFallback
            // Toggles stretch through the presentation or the fallback, and always closes the
            // panel after the tap.
            TextButton(
                onClick = {
                    if (presentation != null) {
                        onPresentation(PlayerOperation.STRETCH, if (stretched) 0 else 1)
                    } else {
                        stretchFallback = !stretched
                    }
                    screensVisible = false
                }
            ) {
                LocalizedText(if (stretched) "Ajustar a la pantalla" else "Estirar imagen")
            }
        }
    }
    // The settings button can set the flag with no active session, but the panel waits for one.
    if (settingsVisible && active != null) {
        PlayerFloatingPanel("Configuración del emulador", { settingsVisible = false }) {
            // Save and load open the slot panel while settings stays open underneath it.
            if (canSave) {
                TextButton(onClick = { slotAction = SlotAction.SAVE }) {
                    LocalizedText("Guardar partida")
                }
            }
            if (canLoad) {
                TextButton(onClick = { slotAction = SlotAction.LOAD }) {
                    LocalizedText("Cargar partida")
                }
            }
            // Reset shows here regardless of the RESET capability, unlike the built-in action row
            // in PlayerFloatingPanelContent.
            TextButton(onClick = onReset) {
                LocalizedText("Reiniciar")
            }
            EmulationSettings(context, extensions, onAction)
        }
    }
    // Copied into a local val so the null check can smart-cast a value read from state.
    val action = slotAction
    // The slot panel needs an active session. Its confirm button acts on the current selected
    // slot, taken from the presentation or the saved fallback.
    if (active != null && action != null) {
        PlayerFloatingPanel(action.title, { slotAction = null }) {
            TextButton(
                onClick = {
                    if (action == SlotAction.SAVE) {
                        // canSave and canLoad are checked again at click time because the session
                        // may have changed since the panel opened. Either way the panel closes.
                        if (canSave) {
                            onSave(selectedSlot)
                        }
                    } else if (canLoad) {
                        onLoad(selectedSlot)
                    }
                    slotAction = null
                }
            ) {
                LocalizedText(action.title)
            }
        }
    }
}

/**
 * Header actions: pause and fullscreen appear only when showPause is set and a session exists,
 * then module header actions, settings when there is a session, and exit always. Fullscreen goes
 * through applyPresentationOperation, sending 1 when windowed and 0 when fullscreen.
 */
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
    onModuleAction: (ExtensionButton) -> Unit,
    onExit: () -> Unit,
    settingsState: MutableState<Boolean>,
) {
    if (showPause && active != null) {
        // The pause toggle stays visible but is disabled when the session does not allow pausing.
        ChromeButton(if (active.paused) "▶" else "Ⅱ", { onPauseToggle(!active.paused) }, enabled = active.pauseAllowed)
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
    // Only changes state or calls back; it draws nothing. PAUSE also needs pauseAllowed. STRETCH
    // and FULLSCREEN send 1 to turn on and 0 to turn off, and SCREEN_MODE only opens the menu.
    // KEYBOARD flips the keyboard state when it is in place and calls onKeyboard otherwise. Only
    // uppercase names match.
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
    if (presentation != null) {
        onOperation(operation, value)
    } else {
        // FULLSCREEN and STRETCH become true only for value 1, so 0 or any other number turns them
        // off. SCREEN_MODE and SELECT_SLOT store the number unchanged, and other operations change
        // nothing. Example: STRETCH with 2 sets stretch to false.
        when (operation) {
            PlayerOperation.FULLSCREEN -> fullscreenState.value = value == 1
            PlayerOperation.STRETCH -> stretchState.value = value == 1
            PlayerOperation.SCREEN_MODE -> screenModeState.value = value
            PlayerOperation.SELECT_SLOT -> selectedSlotState.value = value
            else -> {}
        }
    }
}

/**
 * Thin wrapper that shows the text through LocalizedText.
 */
@Composable
private fun PlayerText(text: String) {
    LocalizedText(text)
}

/**
 * Button whose click writes label into textState; it always reads Aceptar, whatever the label.
 */
@Composable
private fun PlayerTextButton(label: String, textState: MutableState<String>) {
    GamepadTextButton(
        onClick = { textState.value = label },
    ) { LocalizedText("Aceptar") }
}

/**
 * Screen-mode picker: three equal-width buttons whose position is the mode value, 0 Ambas, 1
 * Superior, 2 Inferior. The current mode is marked selected, and a tap applies SCREEN_MODE with
 * that index, then closes the menu. Example: tapping Inferior sends SCREEN_MODE 2, or sets the
 * local mode to 2 without a presentation.
 */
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
        listOf("Ambas", "Superior", "Inferior").forEachIndexed { index, label ->
            ChromeButton(label, {
                applyPresentationOperation(presentation, onOperation, fullscreenState, stretchState, screenModeState, selectedSlotState, PlayerOperation.SCREEN_MODE, index)
                menuOpenState.value = false
            }, Modifier.weight(1f), selected = mode == index)
        }
    }
}

// Content of the player screen's floating panel: the audio volume row, the quick-save
// slots, the save/load/reset actions, the engine options, the disk controls and the
// extension settings.
@Composable
internal fun ColumnScope.PlayerFloatingPanelContent(
    ui: ExtensionUi,
    context: UiContext,
    active: SessionState.Active,
    onEngineOptionChanged: (String, String) -> Unit,
    onDiskAction1: suspend (SessionReference) -> List<NativeMediaSlot>,
    onDiskAction2: suspend (SessionReference, String, String?) -> Unit,
    onDiskAction3: suspend (SessionReference, String) -> Boolean,
    onVolumeChange: (Int) -> Unit,
    selectedSlot: Int,
    presentation: PlayerPresentation,
    onPresentation: (PlayerOperation, Int) -> Unit,
    fullscreenState: MutableState<Boolean>,
    stretchState: MutableState<Boolean>,
    screenModeState: MutableState<Int>,
    selectedSlotState: MutableState<Int>,
    saveEnabled: Boolean,
    slotActionState: MutableState<SlotAction?>,
    loadEnabled: Boolean,
    onReset: () -> Unit,
    onButtonClick: (ExtensionButton) -> Unit,
) {
    // Volume row: the slider fills the width between the label and a percent readout of
    // active.volume, and every change goes straight to onVolumeChange.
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
    // Player menu buttons with a menuAction payload become the action row below. The rest join the
    // settings section buttons in the options list.
    val playerMenuButtons = ui.buttons(UiSlot.PLAYER_MENU, context)
    val settingsButtons = ui.buttons(UiSlot.EMULATION_SETTINGS_SECTION, context)
    val visibleButtons = settingsButtons + playerMenuButtons.filter { it.contribution.payload["menuAction"] == null }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LocalizedText("Guardados rápidos", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Picking a slot applies SELECT_SLOT through onPresentation; the presentation here is
        // never null, so selectedSlotState is not written on this path.
        QuickSaveSlots(
            active.game.id.value,
            active.slots,
            selectedSlot
        ) { applyPresentationOperation(presentation, onPresentation, fullscreenState, stretchState, screenModeState, selectedSlotState, PlayerOperation.SELECT_SLOT, it) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Modular path: only buttons with a menuAction show, and rpgmaker drops save and load.
            // The order follows save, load, reset; unknown actions get index -1 and come first, in
            // their original order. Example: reset, custom, save sorts to custom, save, reset.
            // Clicks go to the extension, not to slotActionState.
            if (ui.modularPlayerActions()) {
                val order = listOf("save", "load", "reset")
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
                // Built-in path: rpgmaker games get only reset, while save and load open the slot
                // panel through slotActionState.
                if (active.game.systemId != "rpgmaker") {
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
                // Reset is enabled only when the core reports RESET.
                PlayerMenuAction(
                    "Reiniciar",
                    "reset",
                    active.capabilities.contains(CoreCapability.RESET),
                    Modifier.weight(1f)
                ) { onReset() }
            }
        }
    }
    // Engine options appear only for external bindings; a null binding hides them.
    if (active.binding?.external == true) {
        LocalizedText("Opciones del motor", fontWeight = FontWeight.Bold)
        NativeEngineOptions(
            active.engineOptionDescriptors,
            active.engineOptions,
            onEngineOptionChanged
        )
    }
    // Disk controls always compose and receive the session plus the three media callbacks.
    PlayerDiskControls(active.session, onDiskAction1, onDiskAction2, onDiskAction3)
    if (visibleButtons.isNotEmpty()) {
        LocalizedText(
            "Opciones de la partida",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sorted by label, so settings section buttons and leftover menu buttons mix in one
            // alphabetical list.
            visibleButtons.sortedBy { it.contribution.label }.forEach { button ->
                ExtensionSettingsRow(button, ui, onButtonClick, true)
            }
        }
    }
}

/**
 * An enabled save gets primary fill and border with onPrimary content, and an enabled load gets a
 * primarySoft fill. Everything else gets a surface fill, and disabled buttons use the disabled
 * color for icon and text. Icon names other than save, load and reset are looked up through
 * controlIcon with a menu_ prefix.
 */
@Composable
private fun PlayerMenuAction(
    label: String,
    icon: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = SkinShape(8.dp)
    val saveAction = enabled && icon == "save"
    val loadAction = enabled && icon == "load"
    val fill = when {
        saveAction -> NelkanoColors.primary
        loadAction -> NelkanoColors.primarySoft
        else -> NelkanoColors.surface
    }
    val border = if (saveAction) NelkanoColors.primary else NelkanoColors.border
    val content = when {
        !enabled -> NelkanoColors.disabled
        saveAction -> NelkanoColors.onPrimary
        else -> NelkanoColors.text
    }
    val iconResource = when (icon) {
        "save" -> Res.drawable.ui_save
        "load" -> Res.drawable.ui_collection
        "reset" -> Res.drawable.ui_reset
        else -> controlIcon("menu_$icon")
    }
    // gamepadFocus and clickable share the same onClick and enabled flag, so gamepad activation
    // and touch behave alike.
    Row(
        modifier
            .heightIn(min = 32.dp)
            .clip(shape)
            .background(fill)
            .border(1.dp, border, shape)
            .gamepadFocus(onActivate = onClick, enabled = enabled)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn only when the lookup returned a resource; otherwise only the label
        // shows.
        iconResource?.let {
            InterfaceIcon(
                resource = it,
                label = null,
                modifier = Modifier.size(14.dp),
                tint = content,
            )
        }
        LocalizedText(
            text = label,
            color = content,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Sets the state value; the same as assigning value directly.
 */
private fun MutableState<String>.update(value: String) {
    this.value = value
}

/**
 * Same plain setter for a slot action state.
 */
private fun MutableState<SlotAction?>.update(value: SlotAction?) {
    this.value = value
}
