package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.localGameSystemNames
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.localSavedArtwork
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_check
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.resources.ui_message
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

// Action buttons of the community profile header; report and block actions only appear when `me` is set.
@Composable private fun FlowRowScope.profileActions(profile: CommunityProfile, me: Int?, friend: ChatFriend?, requestAlreadySent: Boolean, isBlocked: Boolean?, onOpenChat: (ChatFriend) -> Unit, onOpenFriends: () -> Unit, onSendRequest: () -> Unit, onSetReportOpen: (Boolean) -> Unit, onSetBlockOpen: (Boolean) -> Unit) {
    // A blocked user gets no chat or friend-request action, even when they are a friend; the
    // report and block actions below still apply.
    if (isBlocked == true) CommunitySubtitle("Usuario bloqueado")
    else if (friend != null) {
        CommunityAction("Enviar mensaje", { onOpenChat(friend) }, painter = Res.drawable.ui_message, primary = true)
        CommunityAction("Amigos", onOpenFriends, painter = Res.drawable.ui_friends)
    } else if (profile.uid != null) {
        // Once a request is sent the button stays visible but disabled, with a check icon and a
        // different label.
        CommunityAction(
            if (requestAlreadySent) "Solicitud enviada" else "A\u00f1adir amigo",
            onSendRequest,
            painter = if (requestAlreadySent) Res.drawable.ui_check else Res.drawable.ui_add,
            primary = true,
            enabled = !requestAlreadySent,
        )
    }
    if (me != null) {
        // Both danger actions only open a confirmation dialog; the report or block itself happens
        // elsewhere.
        CommunityAction("Denunciar usuario", { onSetReportOpen(true)}, danger = true)
        // The block toggle needs a known state: while isBlocked is still null only the report
        // action is offered.
        if (isBlocked != null) CommunityAction(
            if (isBlocked) "Desbloquear usuario" else "Bloquear usuario",
            { onSetBlockOpen(true) },
            danger = true,
        )
    }
}
// Stores the new blocked state before passing it on to the listener.
private fun MutableState<Boolean?>.setBlocked(value: Boolean, event: (Boolean) -> Unit) { this.value = value; event(value) }
@Composable private fun CommunityGameBanner(community: Community, game: CommunityGame, games: List<GameDescriptor>) {
    val gameName = communityGameTitle(community, game)
    // Matching compares community keys, so a descriptor is found only when its derived key equals
    // the game's key exactly.
    val descriptor = games.firstOrNull { it.communityGame().key == game.key }
    // A saved cover replaces the descriptor's own artwork.
    val artwork = descriptor?.let { localSavedArtwork.current[it.id.value + ":cover"] ?: it.artwork }
    Row(Modifier.fillMaxWidth().communityCard(11.dp, NelkanoColors.surfaceSoft).padding(7.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // The artwork may be null when no descriptor matches.
        GameArtwork(0, Modifier.size(width = 56.dp, height = 44.dp).clip(SkinShape(6.dp)), artwork)
        Column(Modifier.weight(1f)) {
            // A missing title renders as an empty line, keeping the banner height stable.
            LocalizedText(gameName ?: "", maxLines = 2, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Without a descriptor the system id is the prefix of the game key.
            localGameSystemNames.current[descriptor?.systemId ?: game.key.substringBefore(':')]?.let { CommunitySubtitle(it) }
        }
    }
}
