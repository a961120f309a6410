/*
 * Renders spectator state from the presentation flow as Compose UI. SpectatorOverlay shows an
 * invitation dialog, a viewer wrapping the receiver's Android view, and a leftover message dialog.
 * SharedConsoleController instead embeds a shared-console stream inside the module controller
 * screen, with a mute button. An invitation reaches the overlay only when sharedConsole is false,
 * and reaches the controller only when it is true and its session matches the feed, so neither
 * invitation reaches both.
 */
package com.pelririo.nelkano.modular

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.SpectatorOperations
import com.pelririo.nelkano.application.SpectatorPresentation
import com.pelririo.nelkano.extensions.ControllerPresentation
import com.pelririo.nelkano.platform.android.AndroidSpectatorReceiver
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.SpectatorInvitationDialog
import com.pelririo.nelkano.ui.components.SpectatorMessageDialog
import com.pelririo.nelkano.ui.components.SpectatorViewer
import com.pelririo.nelkano.ui.screens.player.ModuleControllerScreen
import com.pelririo.nelkano.ui.theme.NelkanoTheme
import kotlinx.coroutines.launch

@Composable
internal fun SpectatorOverlay(
    spectator: SpectatorOperations<AndroidSpectatorReceiver>,
    extensions: ExtensionUi,
    controllerOpen: Boolean
) {
    // Each new presentation value recomposes the overlay.
    val state by spectator.presentation.collectAsState()
    // Replies and leaving are launched here, so these coroutines are cancelled if the overlay
    // leaves the composition.
    val scope = rememberCoroutineScope()
    NelkanoTheme(extensions) {
        // Shared-console invitations are skipped because the controller screen handles them; busy
        // goes to the dialog while a reply is pending.
        state.incoming
            ?.takeIf { !it.sharedConsole }
            ?.let { invitation ->
                SpectatorInvitationDialog(
                    friend = invitation.senderName,
                    game = invitation.gameTitle,
                    system = invitation.systemName,
                    busy = state.busy
                ) { accept -> scope.launch { spectator.respond(accept) } }
            }
        // Keying on the invitation id recreates the viewer for a different stream; otherwise
        // AndroidView would keep the view built by its first factory call.
        state.watching
            ?.takeIf { !it.sharedConsole }
            ?.let { invitation ->
                key(invitation.id) {
                    // With no receiver, a plain empty View fills the video slot.
                    SpectatorViewer(
                        game = invitation.gameTitle,
                        friend = invitation.senderName,
                        muted = state.muted,
                        message = state.message,
                        onMute = spectator::mute,
                        onBack = { scope.launch { spectator.leave() } }
                    ) { modifier ->
                        AndroidView(
                            factory = { context -> spectator.videoReceiver()?.view(context) ?: View(context) },
                            modifier = modifier
                        )
                    }
                }
            }
        // The message dialog waits until the controller is closed and no invitation dialog or
        // viewer is showing, so two dialogs never stack; blank messages never show.
        if (!controllerOpen && state.incoming == null && state.watching == null && state.message.isNotBlank()) {
            SpectatorMessageDialog(state.message, spectator::dismissMessage)
        }
    }
}

@Composable
internal fun SharedConsoleController(
    active: SessionState.Active,
    controller: ControllerPresentation,
    state: SpectatorPresentation,
    spectator: SpectatorOperations<AndroidSpectatorReceiver>,
    extensions: ExtensionUi,
    onKey: (Int, Boolean) -> Unit,
    onDisconnect: () -> Unit
) {
    val feed = controller.feed
    // Only a shared-console stream belonging to the current feed's session is shown here.
    val watching = state.watching?.takeIf { it.sharedConsole && it.sessionId == feed?.sessionId }
    // The receiver is requested only when a matching stream exists; otherwise no video or aspect
    // ratio is passed.
    val receiver = watching?.let { spectator.videoReceiver() }
    val videoAspectRatio = receiver?.videoAspectRatio?.collectAsState()?.value
    val videoContent = receiver?.let {
        // Keying on the receiver rebuilds the AndroidView when a different receiver instance
        // arrives.
        @Composable { modifier: Modifier ->
            key(receiver) {
                AndroidView(
                    factory = { context -> receiver.view(context, false) },
                    modifier = modifier
                )
            }
        }
    }
    ModuleControllerScreen(
        active = active,
        message = if (feed == null) controller.message else state.message.ifBlank { controller.message },
        onKey = onKey,
        onDisconnect = onDisconnect,
        video = videoContent,
        videoAspectRatio = videoAspectRatio,
        ui = extensions,
        actions = {
            if (watching != null) {
                // The label follows the current muted state, and the button appears only while
                // watching.
                ChromeButton(
                    if (state.muted) "Activar sonido" else "Silenciar",
                    onClick = spectator::mute
                )
            }
        }
    )
}
