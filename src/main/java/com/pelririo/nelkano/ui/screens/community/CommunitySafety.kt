/*
 * Three Compose dialogs shown inside CommunityModal let the user report a post, comment or user,
 * block or unblock one account, and browse and unblock their blocked accounts. Each dialog keeps
 * its own busy and error state and runs its Community call on a coroutine scope tied to the
 * composition. Each one rethrows CancellationException, so a coroutine cut short when the dialog
 * leaves ends quietly instead of showing an error. While busy is true, dismissal is ignored and
 * the action buttons are disabled, so only one request runs at a time.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityBlockedUser
import com.pelririo.nelkano.application.CommunityReportKind
import com.pelririo.nelkano.application.CommunityReportReason
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.ui.components.LocalizedText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun CommunityReportDialog(
    community: Community,
    target: CommunityReportTarget,
    close: () -> Unit,
) {
    // The title depends on the report kind, with one fixed label for each of the three kinds
    // handled.
    val title = when (target.kind) {
        CommunityReportKind.POST -> "Denunciar publicación"
        CommunityReportKind.COMMENT -> "Denunciar comentario"
        CommunityReportKind.USER -> "Denunciar usuario"
    }
    // A linkedMapOf keeps insertion order, so the reason buttons always appear in the order listed
    // here.
    val reasons = linkedMapOf(
        CommunityReportReason.SPAM to "Spam",
        CommunityReportReason.HARASSMENT to "Acoso o amenazas",
        CommunityReportReason.IMPERSONATION to "Suplantación",
        CommunityReportReason.INAPPROPRIATE to "Contenido inapropiado",
        CommunityReportReason.OTHER to "Otro motivo",
    )
    val scope = rememberCoroutineScope()
    // These states are keyed on target, so reporting a different item resets the selection,
    // progress, confirmation and error.
    var reason by remember(target) { mutableStateOf<CommunityReportReason?>(null) }
    var busy by remember(target) { mutableStateOf(false) }
    var done by remember(target) { mutableStateOf(false) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    // Ignoring close while busy keeps the dialog in the composition, which stops the request's
    // scope from being cancelled partway through.
    CommunityModal(title = title, close = { if (!busy) close() }) {
        if (done) {
            CommunitySubtitle("Denuncia enviada para revisión.")
            CommunityAction("Cerrar", close, primary = true)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LocalizedText("Elige un motivo")
                // Only the button whose value equals the current reason is drawn as primary, which
                // marks the single selection.
                reasons.forEach { (value, label) ->
                    CommunityAction(
                        label = label,
                        onClick = { reason = value },
                        modifier = Modifier.fillMaxWidth(),
                        primary = reason == value,
                        enabled = !busy,
                    )
                }
            }
            // The error stays visible until a later state change replaces it.
            error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
            // The early return on a null reason backs up the enabled check below.
            CommunityAction(
                label = "Enviar denuncia",
                onClick = {
                    val selectedReason = reason ?: return@CommunityAction
                    busy = true
                    scope.launch {
                        try {
                            // After success, done switches the dialog to the confirmation view,
                            // and the finally block clears busy.
                            community.reportContent(target, selectedReason)
                            done = true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // If the exception has no message, a fixed fallback text is shown
                            // instead.
                            error = e.message ?: "No se pudo enviar la denuncia."
                        } finally {
                            busy = false
                        }
                    }
                },
                primary = true,
                enabled = reason != null && !busy,
            )
        }
    }
}

@Composable
fun CommunityBlockDialog(
    community: Community,
    uid: Int,
    name: String,
    blocked: Boolean,
    close: () -> Unit,
    onChanged: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on uid, so opening the dialog for another user starts with no error or progress.
    var busy by remember(uid) { mutableStateOf(false) }
    var error by remember(uid) { mutableStateOf<String?>(null) }
    // The title reflects the current state, and the request below sends its inverse. For example,
    // blocked=true calls setUserBlocked(uid, false) and then onChanged(false).
    val title = if (blocked) "Desbloquear usuario" else "Bloquear usuario"
    CommunityModal(title = title, close = { if (!busy) close() }) {
        LocalizedText(name)
        CommunitySubtitle(
            if (blocked) "Podréis volver a interactuar si la otra cuenta también permite el contacto."
            else "Esta cuenta no podrá enviarte mensajes directos ni solicitudes de amistad. Sus publicaciones dejarán de aparecer.",
        )
        error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
        CommunityAction(
            label = title,
            onClick = {
                busy = true
                scope.launch {
                    try {
                        // onChanged and close run only after the call returns. On failure the
                        // dialog stays open and shows the message.
                        community.setUserBlocked(uid, !blocked)
                        onChanged(!blocked)
                        close()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error = e.message ?: "No se pudo cambiar el bloqueo."
                    } finally {
                        busy = false
                    }
                }
            },
            primary = true,
            enabled = !busy,
        )
    }
}

@Composable
fun CommunityBlockedUsersDialog(
    community: Community,
    close: () -> Unit,
    onUnblocked: () -> Unit,
) {
    // A null list means the load has not finished, which is distinct from an empty list.
    var users by remember { mutableStateOf<List<CommunityBlockedUser>?>(null) }
    var selected by remember { mutableStateOf<CommunityBlockedUser?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This reloads whenever the community instance changes and is cancelled when the dialog leaves
    // the composition.
    LaunchedEffect(community) {
        try {
            users = community.blockedUsers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "No se pudo cargar la lista."
        }
    }
    CommunityModal(title = "Usuarios bloqueados", close = { if (!busy) close() }) {
        // Copying selected into a local val allows the smart cast and fixes which user the unblock
        // lambda acts on.
        val current = selected
        if (current != null) {
            LocalizedText(current.name)
            CommunityAction(
                label = "Desbloquear usuario",
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            community.setUserBlocked(current.uid, false)
                            // The unblocked user is removed locally instead of reloading, and a
                            // null list is treated as empty.
                            users = (users ?: emptyList()).filterNot { it.uid == current.uid }
                            // Clearing selected returns the dialog to the list view.
                            selected = null
                            onUnblocked()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.message ?: "No se pudo cambiar el bloqueo."
                        } finally {
                            busy = false
                        }
                    }
                },
                primary = true,
                enabled = !busy,
            )
        } else {
            val loaded = users
            when {
                // "Loading" shows only while there is neither a list nor an error. If the load
                // failed, loaded is null, the else branch iterates an empty list, and the message
                // appears below.
                loaded == null && error == null -> CommunitySubtitle("Cargando…")
                loaded != null && loaded.isEmpty() -> CommunitySubtitle("No tienes usuarios bloqueados.")
                else -> (loaded ?: emptyList()).forEach { blockedUser ->
                    CommunityAction(
                        label = blockedUser.name,
                        onClick = { selected = blockedUser },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // A single error line serves both the list and the unblock view.
        error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
    }
}
