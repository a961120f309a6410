/*
 * Three Compose dialogs for spectator mode: an invitation to accept or decline, a fullscreen
 * viewer with an overlay header, and a one-button message dialog. Each wraps its content in
 * PreviewAwareDialog with platform default width turned off, and reports user choices only through
 * callbacks. The caller owns busy, muted and message and passes them in. The viewer alone keeps
 * local state: whether the header is shown, plus a counter whose changes restart the header's
 * auto-hide timer.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_arrow_back
import com.pelririo.nelkano.ui.resources.ui_audio
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.delay

/** Invitation to watch a friend's game; while busy the dialog cannot be dismissed or answered. */
@Composable
fun SpectatorInvitationDialog(
    friend: String,
    game: String,
    system: String,
    busy: Boolean,
    onRespond: (Boolean) -> Unit,
) {
    // Back or outside-tap dismissal counts as declining, but is ignored while busy so a pending
    // acceptance cannot be cancelled this way.
    PreviewAwareDialog(
        onDismissRequest = { if (!busy) onRespond(false) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The close button's onClose does not check busy itself; it relies on closeEnabled to
        // block it while connecting.
        NelkanoModalFrame(
            title = { LocalizedText(text = "Invitación") },
            onClose = { onRespond(false) },
            closeEnabled = !busy,
            footer = {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ChromeButton(
                        label = "Rechazar",
                        onClick = { onRespond(false) },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        selected = true,
                    )
                    // While busy this button shows "Conectando…" as progress and is disabled, so
                    // onRespond(true) cannot fire twice during one connection attempt.
                    ChromeButton(
                        label = if (busy) "Conectando\u2026" else "Aceptar",
                        onClick = { onRespond(true) },
                        modifier = Modifier.weight(1f),
                        selected = true,
                        enabled = !busy,
                    )
                }
            },
        ) {
            LocalizedText(text = "$friend te invita a ver su partida.")
            LocalizedText(text = game)
            // The system line is drawn in the muted colour, below the game name.
            LocalizedText(text = system, color = NelkanoColors.muted)
        }
    }
}

/** The viewed-game viewer: fullscreen video, auto-hiding header controls (back + audio). */
@Composable
fun SpectatorViewer(
    game: String,
    friend: String,
    muted: Boolean,
    message: String,
    onMute: () -> Unit,
    onBack: () -> Unit,
    video: @Composable (Modifier) -> Unit,
) {
    // The header starts visible, so the auto-hide timer runs from the first composition.
    var controls by remember { mutableStateOf(true) }
    // The counter's value is never read for display; it exists only as an effect key, and
    // incrementing it restarts the hide timer.
    var interaction by remember { mutableIntStateOf(0) }
    // Any change to either key cancels the running coroutine and starts a new one. Example: the
    // header is shown at 0 s and mute is pressed at 3 s, so the timer restarts and the header
    // hides at 6.5 s instead of 3.5 s. When controls is false the effect does nothing.
    LaunchedEffect(controls, interaction) {
        if (controls) { delay(3500); controls = false }
    }
    PreviewAwareDialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(NelkanoColors.background)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // A tap toggles the header and also bumps the counter, so a tap that shows
                        // the header always gets a fresh 3500 ms.
                        detectTapGestures(onTap = { controls = !controls; interaction++ })
                    },
            ) {
                // The caller supplies the video surface and receives a fill-size modifier to apply
                // to it.
                video(Modifier.fillMaxSize())
            }
            // The header is drawn over the top of the video inside the same Box, and is removed
            // from composition entirely while hidden.
            if (controls) {
                Column(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(NelkanoColors.background.copy(alpha = 0.85f))
                        .systemBarsPadding()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            LocalizedText(text = game, style = MaterialTheme.typography.titleMedium)
                            LocalizedText(text = "Viendo a $friend", color = NelkanoColors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // Pressing mute bumps the counter before calling onMute, keeping the
                        // header on screen for another full delay.
                        ChromeButton(
                            label = if (muted) "Activar sonido" else "Silenciar",
                            onClick = {
                                interaction++
                                onMute()
                            },
                            modifier = Modifier.size(48.dp),
                            content = {
                                InterfaceIcon(
                                    Res.drawable.ui_audio,
                                    if (muted) "Activar sonido" else "Silenciar",
                                    Modifier.size(26.dp),
                                    tint = if (muted) NelkanoColors.muted else NelkanoColors.text,
                                )
                            },
                        )
                        // Exit does not touch the counter; it leaves through onBack, the same
                        // callback used for dialog dismissal.
                        ChromeButton(
                            label = "Salir",
                            onClick = onBack,
                            modifier = Modifier.size(48.dp),
                            content = { InterfaceIcon(Res.drawable.ui_arrow_back, "Salir", Modifier.size(26.dp)) },
                        )
                    }
                    // A blank message or the exact string "En directo" is not shown, so only other
                    // status text appears under the title row.
                    if (message.isNotBlank() && message != "En directo")
                        LocalizedText(text = message, color = NelkanoColors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Simple message dialog shown while spectating, closed with a single button. */
@Composable
fun SpectatorMessageDialog(
    message: String,
    onClose: () -> Unit,
) {
    // Dismissal, the frame's close button and the footer button all call the same onClose, so
    // every way out behaves alike.
    PreviewAwareDialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NelkanoModalFrame(
            title = { LocalizedText(text = "Modo espectador") },
            onClose = onClose,
            footer = {
                ChromeButton(
                    label = "Aceptar",
                    onClick = onClose,
                    modifier = Modifier.fillMaxWidth(),
                    selected = true,
                )
            },
        ) {
            LocalizedText(text = message)
        }
    }
}
