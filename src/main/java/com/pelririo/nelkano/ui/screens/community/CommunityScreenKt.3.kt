package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityReportKind
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.NotificationBadgeBox
import com.pelririo.nelkano.ui.components.localSocialNotificationCounts
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.resources.ui_message
import com.pelririo.nelkano.ui.resources.ui_rename
import com.pelririo.nelkano.ui.theme.NelkanoColors

// Profile header with back button, avatar, name, status, action buttons and the report,
// block and blocked-users dialogs.
@Composable
private fun CommunityProfileHeader(
    community: Community,
    profile: CommunityProfile,
    own: Boolean,
    friend: ChatFriend?,
    inviteSent: Boolean,
    back: () -> Unit,
    onFriends: () -> Unit,
    onEdit: () -> Unit,
    onMessages: () -> Unit,
    onChat: (ChatFriend) -> Unit,
    onInvite: () -> Unit,
    onBlockChanged: (Boolean) -> Unit,
) {
    // Null when viewing your own profile, when the profile has no uid, or when the community has
    // no report support; every report and block control below is gated on it.
    val targetUid = profile.uid?.takeIf { !own && community.supportsReports }
    // Null until the block check answers, so the block button stays hidden rather than showing a
    // guessed state; keyed on targetUid so it resets when the viewed user changes.
    var blocked by remember(targetUid) { mutableStateOf<Boolean?>(null) }
    var reportOpen by remember(targetUid) { mutableStateOf(false) }
    var blockOpen by remember(targetUid) { mutableStateOf(false) }
    // Not keyed on targetUid, unlike the dialogs above, because the blocked-users list belongs to
    // the own profile, where targetUid is always null.
    var blockedListOpen by remember { mutableStateOf(false) }
    // Failures are swallowed, which leaves blocked at null and the block button hidden.
    LaunchedEffect(community, targetUid) { targetUid?.let { report({ blocked = community.isBlocked(it) }, {}) } }
    // Restarts whenever the avatar URL changes; a missing URL or a failed load leaves the value
    // null, so the initial is drawn instead.
    val photo = produceState<VideoScreen?>(null, profile.avatarUrl) {
        profile.avatarUrl?.let { report({ value = community.loadPhoto(it) }, {}) }
    }
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            CommunityIconButton("Volver", Res.drawable.ui_back, back)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    CommunityInitial(profile.name, profile.avatarColor, photo.value, 44.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        LocalizedText(profile.name, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 29.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                        if (profile.status.isNotBlank()) CommunitySubtitle(profile.status)
                        if (friend != null && !own) LocalizedText("Amistad", color = NelkanoColors.primary, fontSize = 11.sp)
                    }
                }
                if (!own) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    friend?.let {
                        CommunityAction("Mensaje", { onChat(it) }, primary = true)
                        CommunityAction("Ver grupos", onFriends)
                    } ?: CommunityAction(if (inviteSent) "Invitación enviada" else "Agregar amigo", if (inviteSent) ({}) else onInvite, primary = !inviteSent, enabled = !inviteSent)
                    targetUid?.let {
                        CommunityAction("Informar", onClick = { reportOpen = true }, tone = CommunityTone.Locked)
                        // The label follows the current state: true offers unblocking, false
                        // offers blocking.
                        if (blocked != null) CommunityAction(if (blocked == true) "Desbloquear" else "Bloquear", onClick = { blockOpen = true }, tone = CommunityTone.Locked)
                    }
                }
            }
        }
        if (own) {
            val social = localSocialNotificationCounts.current
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                CommunityAction("Editar perfil", onEdit, Modifier.weight(1.25f), Res.drawable.ui_rename, primary = true, compact = true)
                NotificationBadgeBox(social.requests, Modifier.weight(0.9f)) { CommunityAction("Amigos", onFriends, icon = Res.drawable.ui_friends, compact = true) }
                NotificationBadgeBox(social.messages, Modifier.weight(1.05f)) { CommunityAction("Mensajes", onMessages, icon = Res.drawable.ui_message, compact = true) }
            }
            if (community.supportsReports) CommunityAction("Usuarios bloqueados", { blockedListOpen = true }, compact = true)
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 8.dp), color = NelkanoColors.border)
    // Rechecks targetUid so the dialog cannot open for a profile whose uid or report support went
    // away while reportOpen was set.
    targetUid?.takeIf { reportOpen }?.let { uid ->
        CommunityReportDialog(community, CommunityReportTarget(CommunityReportKind.USER, uid.toString())) { reportOpen = false }
    }
    targetUid?.takeIf { blockOpen }?.let { uid ->
        blocked?.let {
            // Updates the local state as well as notifying the caller, so the button label flips
            // without waiting for another isBlocked check.
            CommunityBlockDialog(community, uid, profile.name, it, { blockOpen = false }) { now -> blocked = now; onBlockChanged(now) }
        }
    }
    if (blockedListOpen) {
        // Reports false, since unblocking is the only change this list makes.
        CommunityBlockedUsersDialog(community, { blockedListOpen = false }) { onBlockChanged(false) }
    }
}
