package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.PlayerOperation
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
import com.pelririo.nelkano.ui.components.ExtensionButtons
import com.pelririo.nelkano.ui.components.GameKeyboardInput
import com.pelririo.nelkano.ui.components.GlobalModuleFloatingActions
import com.pelririo.nelkano.ui.components.GlobalModuleHeaderActions
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.components.LocalGameKeyboardAvailable
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.NativeEngineControls
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.theme.NelkanoColors

val PlayerWindowPadding = 12.dp
val PlayerHeaderHeight = 42.dp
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
    val active = state as? SessionState.Active
    val genericEngineControls = usesGenericEngineControls(active)
    val gameKeyboardAvailable = LocalGameKeyboardAvailable.current
    // Keyed on the session, so the game keyboard closes whenever a different session becomes
    // active.
    var keyboardVisible by remember(active?.session) { mutableStateOf(false) }
    var settingsVisible by remember { mutableStateOf(false) }
    // Fallbacks used while the session does not report its own presentation.
    var fullscreenFallback by rememberSaveable { mutableStateOf(false) }
    var stretchFallback by rememberSaveable { mutableStateOf(false) }
    var screenModeFallback by rememberSaveable { mutableStateOf(0) }
    var screensVisible by remember { mutableStateOf(false) }
    var selectedSlotFallback by rememberSaveable { mutableStateOf(0) }
    // Keyed on the session, so a save or load panel opened for one session never carries over to
    // the next.
    var slotAction by remember(active?.session) { mutableStateOf<SlotAction?>(null) }
    // Save states stay off for the "rpgmaker" system even when the core reports SAVE_STATES.
    val canUseSaveStates = active?.game?.systemId != "rpgmaker" && active?.capabilities?.contains(CoreCapability.SAVE_STATES) == true
    // Elvis binds tighter than &&, so a missing frame leaves saving to canUseSaveStates alone,
    // while loading also needs at least one existing slot.
    val canSave = canUseSaveStates && active?.frame?.canSave ?: true
    val canLoad = canUseSaveStates && active?.slots?.isNotEmpty() ?: false
    val presentation = active?.presentation
    // A presentation reported by the session always wins; the saveable fallbacks only apply while
    // it reports none, and they survive configuration changes.
    val fullscreen = presentation?.fullscreen ?: fullscreenFallback
    val stretch = presentation?.stretch ?: stretchFallback
    val screenMode = presentation?.screenMode ?: screenModeFallback
    val selectedSlot = presentation?.selectedSlot ?: selectedSlotFallback
    // The header can show the game title while it is still opening or after it became unavailable,
    // not only while active.
    val presentationGame = when (state) {
        is SessionState.Active -> state.game
        is SessionState.Opening -> state.game
        is SessionState.Unavailable -> state.game
        else -> null
    }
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
        locale = "emulation"
    )
    val extensionRevision = LocalExtensionRevision.current
    // The extension revision is a key so a registry change refreshes the buttons even when the
    // context is unchanged.
    val systemButtons = remember(extensions, context, extensionRevision) { extensions.buttons(UiSlot.PLAYER_SYSTEM_BUTTON, context) }
    val controlButtons = remember(extensions, context, extensionRevision) { extensions.buttons(UiSlot.PLAYER_ACTION, context) }
    val globalButtons = remember(extensions, context, extensionRevision) { extensions.buttons(UiSlot.APP_GLOBAL_ACTION, context) }
    val floatingButtons = remember(extensions, context, extensionRevision) { extensions.buttons(UiSlot.APP_FLOATING_ACTION, context) }
    Box(
        Modifier
            .fillMaxSize()
            .background(NelkanoColors.Background)
    ) {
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
            // The header stays visible in fullscreen for generic engine controls, because the
            // top-end action row below is never shown for them.
            if (!fullscreen || genericEngineControls) {
                PlayerHeader(presentationGame?.title ?: "Emulación", presentationGame?.systemId) {
                    // Generic engine controls get the paused flag directly, so the header pause
                    // button is left out for them.
                    if (active != null && !genericEngineControls) {
                        TextButton(onClick = { onPause(!active.paused) }) {
                            LocalizedText(if (active.paused) "Reanudar" else "Pausa")
                        }
                    }
                    TextButton(
                        onClick = {
                            if (presentation != null) {
                                // 1 turns fullscreen on and 0 turns it off; without a reported
                                // presentation only the local fallback flips.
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
                    GlobalModuleHeaderActions(extensions, onAction, context, fullscreen)
                    TextButton(onClick = onExit) {
                        LocalizedText("Salir")
                    }
                }
            }
            if (state is SessionState.Unavailable) {
                LocalizedText(state.reason, color = NelkanoColors.Muted)
            }
            val touchControlsVisible = LocalTouchGameControlsVisible.current
            val showEngineControls = touchControlsVisible && genericEngineControls && active != null && active.engineControls?.isNotEmpty() == true
            // Any open panel, the game keyboard or extension buttons drawn over the canvas need
            // the overlay; forceComposed keeps it on regardless.
            val showOverlay = forceComposed || settingsVisible || screensVisible || slotAction != null || keyboardVisible ||
                floatingButtons.isNotEmpty() || (fullscreen && globalButtons.isNotEmpty())
            // While a panel or the keyboard is open, keys and touches must not reach the game
            // behind it.
            val canvasInputBlocked = inputBlocked || settingsVisible || screensVisible || slotAction != null || keyboardVisible
            PlayerCanvas(
                active,
                Modifier.weight(1f).fillMaxWidth(),
                onKey,
                onTouch,
                { command ->
                    when (command) {
                        "keyboard" -> {
                            // Without a game keyboard the request goes to the caller instead of
                            // opening anything.
                            if (gameKeyboardAvailable) {
                                keyboardVisible = true
                            } else {
                                onUnavailableGameKeyboard()
                            }
                        }
                        "pause" -> {
                            if (active != null) {
                                onPause(!active.paused)
                            }
                        }
                        "save" -> {
                            // Save and load commands are ignored while not allowed, so no empty
                            // slot panel opens.
                            if (canSave) {
                                slotAction = SlotAction.SAVE
                            }
                        }
                        "load" -> {
                            if (canLoad) {
                                slotAction = SlotAction.LOAD
                            }
                        }
                        "screens" -> {
                            screensVisible = true
                        }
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
            if (showEngineControls && active != null) {
                NativeEngineControls(active.session, active.engineControls, active.paused, onNativeInput)
            }
            if (genericEngineControls && systemButtons.isNotEmpty()) {
                ExtensionButtons(UiSlot.PLAYER_SYSTEM_BUTTON, context, extensions, onAction)
            }
            if (controlButtons.isNotEmpty()) {
                ExtensionButtons(UiSlot.PLAYER_ACTION, context, extensions, onAction)
            }
        }
        // Global actions move to the top-end corner only in fullscreen with the header hidden and
        // nothing else open; generic controls already keep them in the header.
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
        // Floating actions hide whenever input is blocked or any panel or the keyboard is open.
        if (!inputBlocked && !settingsVisible && !screensVisible && slotAction == null && !keyboardVisible) {
            GlobalModuleFloatingActions(extensions, onAction, context)
        }
        // Only "rpgmaker" games use this keyboard, and it stays hidden while paused even if
        // requested; dismissing it clears the request.
        if (gameKeyboardAvailable && active != null && active.game.systemId == "rpgmaker") {
            GameKeyboardInput(active.session, keyboardVisible && !active.paused) { keyboardVisible = false }
        }
    }
    var dismissedMessage by remember(active?.session) { mutableStateOf<String?>(null) }
    // Only messages beginning "No se " count as failures that raise the dialog.
    val failureMessage = active?.message?.takeIf { it.startsWith("No se ") }
    // A dismissed message stays hidden until its text changes or the session changes, since
    // dismissedMessage is keyed on the session.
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
            TextButton(
                onClick = {
                    if (presentation != null) {
                        // 1 stretches the image and 0 fits it; choosing either closes the panel.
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
    // The settings panel needs an active session because every entry in it acts on one.
    if (settingsVisible && active != null) {
        PlayerFloatingPanel("Configuración del emulador", { settingsVisible = false }) {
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
            TextButton(onClick = onReset) {
                LocalizedText("Reiniciar")
            }
        }
    }
    val action = slotAction
    if (active != null && action != null) {
        PlayerFloatingPanel(action.title, { slotAction = null }) {
            TextButton(
                onClick = {
                    if (action == SlotAction.SAVE) {
                        // canSave and canLoad are checked again on click because the session may
                        // have changed since the panel opened.
                        if (canSave) {
                            // The selected slot comes from the presentation, or from the fallback,
                            // which starts at 0.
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
