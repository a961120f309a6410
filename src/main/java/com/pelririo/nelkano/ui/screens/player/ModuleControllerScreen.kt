/*
 * Shows a remote controller for an active session inside a full-width dialog: a header, then a
 * status message or the host's video, then a PlayerCanvas that sends key presses through onKey.
 * The fullscreen, stretch and panel flags are local state that resets when the session changes.
 * Extension buttons are narrowed to the multiplayer contribution. Tapping that button or the
 * settings icon opens a floating panel with the message, actions supplied by the caller and a
 * disconnect button. Dismissing the dialog, the back icon and the panel's disconnect button all
 * call onDisconnect.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.SdkSessionReference
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.ChromeIconButton
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.PreviewAwareDialog
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_settings
import com.pelririo.nelkano.ui.theme.NelkanoColors

/**
 * When video is given, it takes the place of the status text on the canvas. actions fills the
 * panel's row.
 */
@Composable
fun ModuleControllerScreen(
    active: SessionState.Active,
    message: String,
    onKey: (retroId: Int, pressed: Boolean) -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier,
    video: (@Composable (Modifier) -> Unit)? = null,
    videoAspectRatio: Float? = null,
    ui: ExtensionUi = EmptyExtensionUi,
    actions: @Composable () -> Unit = {},
) {
    val session = active.session
    // These flags are keyed on session, so a new session starts windowed, unstretched and with the
    // panel closed.
    var isFullscreen by remember(session) { mutableStateOf(false) }
    var isStretched by remember(session) { mutableStateOf(false) }
    var showRemotePanel by remember(session) { mutableStateOf(false) }
    val game = active.game
    // The context is rebuilt only when game or session changes, and it serves as a key for the
    // button lookup below.
    val uiContext = remember(game, session) {
        UiContext(
            gameId = game.id.value,
            systemId = game.systemId,
            session = SdkSessionReference(session.id, session.generation),
            surface = "emulation",
        )
    }
    val uiRevision = LocalExtensionRevision.current
    // Only contributions whose module id is nelkano.multiplayer and whose own id is multiplayer
    // are kept, so other extensions' player buttons never show here. The uiRevision key makes ui
    // get queried again when LocalExtensionRevision changes.
    val multiplayerButtons = remember(ui, uiContext, uiRevision) {
        ui.buttons(UiSlot.PLAYER_SYSTEM_BUTTON, uiContext).filter {
            it.contribution.moduleId.value == "nelkano.multiplayer" &&
                it.contribution.id == "multiplayer"
        }
    }
    // A blank or whitespace-only message falls back to a fixed hint, which is shown both under the
    // header and in the panel.
    val displayMessage = message.ifBlank { "Mira el juego en el dispositivo del anfitrión." }

    // These properties turn off dismissal on outside taps and let the dialog grow past the
    // platform's default width.
    PreviewAwareDialog(
        onDismissRequest = onDisconnect,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
    // Touch controls are forced visible and controller-only mode is forced on for the canvas. The
    // floating panel below sits outside this provider.
    CompositionLocalProvider(
        LocalTouchGameControlsVisible provides true,
        LocalControllerOnly provides true,
    ) {
    // In fullscreen the safe-drawing insets and window padding are dropped, so the column reaches
    // the screen edges.
    Column(
        modifier
            .fillMaxSize()
            .background(NelkanoColors.background)
            .then(
                if (isFullscreen) Modifier
                else Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(PlayerWindowPadding),
            ),
        verticalArrangement = Arrangement.spacedBy(PlayerSectionSpacing),
    ) {
        // The header, including the settings and back icons, is hidden in fullscreen. The canvas's
        // FULLSCREEN action toggles it back.
        if (!isFullscreen) {
            PlayerHeader(
                title = active.game.title,
                systemId = active.game.systemId,
            ) {
                ChromeIconButton(
                    label = "Ajustes",
                    onClick = { showRemotePanel = true },
                    icon = Res.drawable.ui_settings,
                )
                ChromeIconButton(
                    label = "Salir",
                    onClick = onDisconnect,
                    icon = Res.drawable.ui_back,
                )
            }
        }
        // The status text shows only when there is no video. Either way, the panel still repeats
        // the message.
        if (video == null) {
            LocalizedText(
                displayMessage,
                color = NelkanoColors.muted,
            )
        }
        // The remote controller's canvas draws the same session state.
        val controllerCanvas = active
        // The canvas takes all remaining height via weight(1f). Touches, surface rendering and
        // unknown actions do nothing, and screenMode stays 0. Any module button tap opens the
        // panel. For the aspect ratio, an explicit videoAspectRatio wins. If none is given, a ps1
        // game gets 4f / 3f (about 1.33), and any other system passes null.
        PlayerCanvas(
            active = controllerCanvas,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            onKey = onKey,
            onTouch = { _, _, _ -> },
            onAction = { action ->
                when (action) {
                    "FULLSCREEN" -> isFullscreen = !isFullscreen
                    "STRETCH" -> isStretched = !isStretched
                    else -> Unit
                }
            },
            stretch = isStretched,
            screenMode = 0,
            surfaceRenderer = { _, _ -> },
            extensions = ui,
            moduleButtons = multiplayerButtons,
            onModuleAction = { showRemotePanel = true },
            controllerVideo = video,
            controllerVideoAspectRatio = videoAspectRatio
                ?: if (active.game.systemId == "ps1") 4f / 3f else null,
        )
    }
    }
    // The panel is drawn inside the dialog after the column, so it layers over the controller. Its
    // close callback only hides it and leaves the session connected.
    if (showRemotePanel) {
        PlayerFloatingPanel(
            title = "Mando remoto · 2P",
            close = { showRemotePanel = false },
        ) {
            LocalizedText(
                displayMessage,
                color = NelkanoColors.muted,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(PlayerSectionSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                // Content supplied by the caller is laid out horizontally with section spacing and
                // top alignment.
                actions()
            }
            // This is the same onDisconnect used by dialog dismissal and the back icon.
            ChromeButton(
                label = "Desconectar mando",
                onClick = onDisconnect,
            )
        }
    }
    }
}
