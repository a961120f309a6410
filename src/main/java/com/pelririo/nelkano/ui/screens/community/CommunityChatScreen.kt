/*
 * Drives the messages page. Two selection states choose between the friend and group lists, one
 * direct conversation and one group conversation. Direct chats read CommunityChat's state flow and
 * group chats read CommunityGroups' state flow. Both views mark messages read whenever their
 * unread count is positive. Writes run in coroutines from remembered scopes, and failures go
 * through report or runGroupOperation into error states shown under the view. Back first leaves an
 * open conversation and only then closes the screen, because the same handler is given to
 * BackHandler and to the headers.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.ChatMessage
import com.pelririo.nelkano.application.ChatPreferences
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityChat
import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroupMember
import com.pelririo.nelkano.application.CommunityGroups
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.LocalTranslations
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.components.pageGradient
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.resources.ui_send
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/**
 * Messages of the Comunidad page: the friends (by name) and groups of the signed-in user, a direct
 * conversation with one friend, or one group's conversation. [friend] and [group] (a group id) open
 * straight into that conversation. [onNotifications] turns on this device's message alerts (or opens
 * their system settings once they are on).
 */
@Composable
fun CommunityChatScreen(
    community: Community,
    games: List<GameDescriptor>,
    gallery: GalleryOwner?,
    friend: ChatFriend?,
    group: String = "",
    onClose: () -> Unit,
    onNotifications: () -> Unit,
) {
    // Each state emission recomposes the screen, and the friend rows, last messages and unread
    // counts all come from this snapshot.
    val chatState by community.chat.state.collectAsState()
    // When groups is null, the group section, the group sync and group conversations are all
    // skipped.
    val groups = community.groups
    // -1 and "" select nothing: the lists show.
    val selectedUid = remember(friend) { mutableStateOf(friend?.uid ?: -1) }
    // Both are keyed by their parameters, so opening the screen for another friend or group resets
    // the selection. Inside the screen, only these states change.
    val selectedGroup = remember(group) { mutableStateOf(group) }
    // Shared by the initial sync and every list operation, so whichever finishes last decides
    // whether the error line shows.
    val syncFailed = remember { mutableStateOf(false) }
    // Above the conversations, so a group sync started from the list outlives the list.
    val scope = rememberCoroutineScope()
    val groupsState = groups?.state?.collectAsState()?.value
    // A group sent, joined or left refuses for unaccepted rules as publishing does; the notice shows here too.
    val language = (LocalTranslations.current?.get("language") as? JsonPrimitive)?.content ?: "es"
    // Placed before the branches below, so the rules dialog can appear over a conversation as well
    // as over the lists.
    community.pendingRules?.collectAsState()?.value?.let { CommunityRulesDialog(community, it, language) }
    // Keyed by groups, so the sync runs once per groups instance, not on every recomposition. The
    // task is invoked with the effect's coroutine scope.
    if (groups != null) LaunchedEffect(groups) { SyncGroupsTask(groups, syncFailed)(this) }

    // A friend passed in but not yet in the chat state still opens while the selection holds its
    // uid. Example: friend uid 7 is missing from friends and selectedUid is 7, so it opens. After
    // back sets -1, nothing matches and the lists show.
    val open = chatState.friends.firstOrNull { it.uid == selectedUid.value } ?: friend?.takeIf { it.uid == selectedUid.value }
    // From here on, group is the found CommunityGroup rather than the id parameter. It is null
    // when the id is not in the latest state, which leaves the screen on the lists.
    val group = groupsState?.groups?.firstOrNull { it.id == selectedGroup.value }
    // A direct conversation takes priority over a group. Back clears whichever one is open, and
    // only with nothing open does it close the screen.
    val back = when {
        open != null -> { { setSelectedUid(selectedUid, -1) } }
        group != null -> { { selectedGroup.setSelectedGroup("") } }
        else -> onClose
    }
    BackHandler(onBack = back)
    if (open != null) {
        // key gives each friend a fresh composition, so drafts, attachments and errors do not
        // carry over to another friend.
        key(open.uid) { CommunityConversation(community.chat, games, gallery, open, back) }
        return
    }
    // The groups check is needed only for the type: a found group implies a non-null groupsState
    // and therefore non-null groups.
    if (group != null && groups != null) {
        key(group.id) { CommunityGroupConversation(groups, chatState.friends, group, back) }
        return
    }

    // These are remembered only while the lists are composed. Opening a conversation returns early
    // and drops them, so a typed group name is empty again on return.
    val groupName = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().pageGradient()) {
        CommunityHeader("Mensajes", back) { CommunityAction("Avisos", onNotifications, compact = true) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = pageContentPadding(horizontal = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { LocalizedText("Amigos", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            if (chatState.friends.isEmpty()) item { CommunitySubtitle("Todavía no tienes amigos.") }
            // Sorted by name on every recomposition. Keying by uid keeps each row's identity as
            // the order changes.
            items(chatState.friends.sortedWith(ChatFriendNameComparator()), key = { it.uid }) { row ->
                val last = chatState.messages.filter { it.peer == row.uid }.maxByOrNull { it.createdAt }
                val unread = chatState.messages.count { it.peer == row.uid && !it.outgoing && !it.read }
                Row(
                    Modifier.fillMaxWidth().communityCard().clickable(role = Role.Button, onClick = SelectFriendAction(row, selectedUid)).padding(9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CommunityInitial(row.name, row.avatarColor)
                    Column(Modifier.weight(1f)) {
                        LocalizedText(row.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        CommunitySubtitle(last?.body ?: row.status, lines = 1)
                    }
                    if (unread > 0) LocalizedText("$unread", color = NelkanoColors.primary, fontWeight = FontWeight.Bold)
                }
            }
            if (groups != null && groupsState != null) {
                item { LocalizedText("Grupos", Modifier.padding(top = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        CommunityInput(groupName.value, { groupName.value = it }, "Nombre del grupo", Modifier.weight(1f))
                        CommunityAction("Crear grupo", {
                            // busy is set before runGroupOperation starts, and the same busy also
                            // gates the invitation replies.
                            busy.value = true
                            scope.runGroupOperation(busy, syncFailed) {
                                // On success the name field is cleared and the new id is selected.
                                // Its conversation opens once the groups state lists that id.
                                createCommunityGroup(groups, groupName) { created ->
                                    groupName.value = ""
                                    selectedGroup.setSelectedGroup(created.id)
                                }
                            }
                        }, icon = Res.drawable.ui_add, primary = true, enabled = !busy.value && groupName.value.isNotBlank())
                    }
                }
                items(groupsState.invitations, key = { it.id }) { invitation ->
                    Column(Modifier.fillMaxWidth().communityCard().padding(9.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        LocalizedText("${invitation.inviterName} te invita a ${invitation.groupName}", fontSize = 14.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Aceptar and Rechazar make the same reply call, with accept true or
                            // false.
                            listOf("Aceptar" to true, "Rechazar" to false).forEach { (label, accept) ->
                                CommunityAction(label, {
                                    busy.value = true
                                    scope.runGroupOperation(busy, syncFailed) { groups.reply(invitation.id, accept) }
                                }, primary = accept, enabled = !busy.value)
                            }
                        }
                    }
                }
                items(groupsState.groups, key = { it.id }) { row -> CommunityGroupButton(row, selectedGroup, scope, groups, syncFailed)() }
                // Shows while the last group sync or operation recorded a failure. updateGroups
                // clears it after a full refresh.
                if (syncFailed.value) item { LocalizedText("No se pudieron actualizar los grupos.", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/**
 * These are plain setters for the selection and image-viewer states. -1, an empty group id and
 * null each mean nothing is selected.
 */
internal fun setSelectedUid(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun MutableState<String>.setSelectedGroup(value: String) {
    this.value = value
}

internal fun MutableState<VideoScreen?>.setViewingImage(value: VideoScreen?) {
    this.value = value
}

/** Pulls the groups and their messages; a failure only sets [syncFailed]. */
internal suspend fun updateGroups(groups: CommunityGroups, syncFailed: MutableState<Boolean>) {
    // syncFailed is cleared only after both refresh and syncMessages return. If refresh throws,
    // messages are not synced.
    report({
        groups.refresh()
        groups.syncMessages()
        syncFailed.value = false
    }, { syncFailed.value = true })
}

/** One direct message: its picture (tap to enlarge), text and time, on the sender's side. */
@Composable
internal fun ChatBubble(message: ChatMessage, chat: CommunityChat, onViewImage: (VideoScreen) -> Unit) {
    // Starts as null and is keyed by message id. Nothing is loaded for messages without an image,
    // and a failed load is ignored, so no picture is drawn.
    val image by produceState<VideoScreen?>(null, message.id) {
        if (message.hasImage) report({ loadChatBubbleImage(chat, message) }, {})
    }
    // Outgoing messages sit at the end on the soft primary colour. Incoming ones sit at the start
    // on the surface colour.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp)
                .communityCard(12.dp, if (message.outgoing) NelkanoColors.primarySoft else NelkanoColors.surface)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            image?.let { picture ->
                GameArtwork(
                    0,
                    Modifier.size(160.dp, 120.dp).clickable(role = Role.Button) { onViewImage(picture) }.semantics { contentDescription = "Ver imagen" },
                    picture,
                )
            }
            // An image-only message has an empty body, so no text line is drawn for it.
            if (message.body.isNotEmpty()) LocalizedText(message.body, fontSize = 14.sp, lineHeight = 18.sp)
            LocalizedText(chat.timeLabel(message.createdAt), color = NelkanoColors.muted, fontSize = 11.sp)
        }
    }
}

/**
 * One direct conversation: the messages with this friend in time order, an optional screenshot
 * attachment, a composer and a settings modal. The caller keys it by friend uid, so all the local
 * state here belongs to one friend.
 */
@Composable
private fun CommunityConversation(
    chat: CommunityChat,
    games: List<GameDescriptor>,
    gallery: GalleryOwner?,
    friend: ChatFriend,
    back: () -> Unit,
) {
    val state by chat.state.collectAsState()
    // Filtered and sorted again on every state emission, oldest first.
    val messages = state.messages.filter { it.peer == friend.uid }.sortedBy { it.createdAt }
    // A friend with no stored preferences gets the ChatPreferences defaults.
    val preferences = state.preferences[friend.uid] ?: ChatPreferences()
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val attachment = remember { mutableStateOf<Pair<GalleryImage, VideoScreen>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val viewingImage = remember { mutableStateOf<VideoScreen?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once per friend uid. A failure's message goes to the conversation's error line.
    LaunchedEffect(friend.uid) { report({ chat.keepConversationReady(friend) }, { error.value = it }) }
    // Whatever arrives while the conversation is open is read.
    val unread = messages.count { !it.outgoing && !it.read }
    // Keyed by the unread count, so every new incoming message runs it again. When the count drops
    // to zero the effect restarts and does nothing.
    LaunchedEffect(unread) { if (unread > 0) report({ markChatRead(chat, friend) }, {}) }

    Column(Modifier.fillMaxSize().pageGradient()) {
        CommunityHeader(friend.name, back) {
            if (chat.supportsChatSettings) CommunityIconButton("Opciones del chat", Res.drawable.ui_more, { settingsOpen.value = true })
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = pageContentPadding(horizontal = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items are keyed by message id. The item builder is created per item and invoked with
            // the LazyItemScope and the index.
            items(messages.size, key = { messages[it].id }) { index -> ItemContentFunction(messages, chat, viewingImage)(this, index) }
        }
        attachment.value?.let { (_, picture) ->
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                GameArtwork(0, Modifier.size(48.dp, 36.dp), picture)
                CommunitySubtitle("Captura adjunta", Modifier.weight(1f))
                CommunityIconButton("Quitar captura", Res.drawable.ui_close, { attachment.value = null })
            }
        }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The attach button appears only with a gallery, and the picker below also requires
            // one.
            if (gallery != null) CommunityIconButton("Adjuntar captura", Res.drawable.ui_artwork, { picking.value = true }, size = 33.dp)
            CommunityInput(draft.value, { draft.value = it }, "Escribe un mensaje", Modifier.weight(1f))
            CommunityIconButton(
                "Enviar mensaje",
                Res.drawable.ui_send,
                onClick = {
                    error.value = null
                    scope.launch { sendChatReply(chat, friend, {}, busy, attachment, gallery, draft, error) }
                },
                enabled = !busy.value && (draft.value.isNotBlank() || attachment.value != null),
                size = 33.dp,
            )
        }
        error.value?.let { LocalizedText(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
    }
    if (settingsOpen.value) {
        CommunityModal("Opciones del chat", { settingsOpen.value = false }) {
            // Each settings choice first closes the modal, then runs in the conversation's scope.
            // A failure's message shows in the error line.
            fun change(operation: suspend () -> Unit) {
                settingsOpen.value = false
                scope.launch { report(operation) { error.value = it } }
            }
            // The labels offer the opposite of the current preference, such as Activar avisos
            // while muted.
            CommunityAction(if (preferences.muted) "Activar avisos" else "Silenciar", { change { setChatMuted(chat, friend, preferences) } }, Modifier.fillMaxWidth())
            CommunityAction(if (preferences.blocked) "Desbloquear chat" else "Bloquear chat", { change { setChatBlocked(chat, friend, preferences) } }, Modifier.fillMaxWidth())
            // back() runs only if the delete returns without throwing, because both calls sit
            // inside the same reported operation.
            CommunityAction("Eliminar conversación", { change { deleteChatConversation(chat, friend); back() } }, Modifier.fillMaxWidth())
        }
    }
    // Picking a capture replaces any earlier attachment with the gallery image and its picture,
    // and closes the picker.
    if (picking.value && gallery != null) {
        CommunityCapturePicker(
            gallery = gallery,
            games = games,
            title = "Galería",
            attachLabel = "Adjuntar al mensaje",
            onClose = { picking.value = false },
            onCapture = { capture, picture ->
                attachment.value = capture to picture
                picking.value = false
            },
        )
    }
    viewingImage.value?.let { picture ->
        CommunityModal("Imagen", { viewingImage.setViewingImage(null) }) {
            GameArtwork(0, Modifier.fillMaxWidth(), picture, ContentScale.Fit)
        }
    }
}

/**
 * One group's conversation: its messages in time order, a composer, an options modal for
 * invitations, muting and owner or member actions, and a confirmation modal for those lasting
 * actions.
 */
@Composable
private fun CommunityGroupConversation(
    groups: CommunityGroups,
    friends: List<ChatFriend>,
    group: CommunityGroup,
    back: () -> Unit,
) {
    val state by groups.state.collectAsState()
    val messages = state.messages.filter { it.groupId == group.id }.sortedBy { it.createdAt }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val optionsOpen = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<PendingGroupAction?>(null) }
    val scope = rememberCoroutineScope()
    // state.ownerUid is what this code treats as the current user. It marks own messages below,
    // and here, matched against group.ownerUid, it unlocks the owner actions.
    val own = state.ownerUid == group.ownerUid
    // Members are loaded again only when the member count or the owner changes. The list starts
    // empty and keeps its last value when a load fails.
    val members by produceState<List<CommunityGroupMember>>(emptyList(), group.memberCount, group.ownerUid) {
        report({ value = groups.members(group.id) }, {})
    }
    // Unlike the direct chat, every unread group message counts, not only incoming ones.
    val unread = messages.count { !it.read }
    LaunchedEffect(unread) { if (unread > 0) report({ groups.markRead(group.id) }, {}) }
    // Every group write clears the failure flag and sets busy before runGroupOperation, which also
    // receives failed.
    val operate: (suspend () -> Unit) -> Unit = { operation ->
        busy.value = true
        failed.value = false
        scope.runGroupOperation(busy, failed) { operation() }
    }

    Column(Modifier.fillMaxSize().pageGradient()) {
        CommunityHeader(group.name, back) {
            CommunityIconButton("Opciones del grupo", Res.drawable.ui_more, { optionsOpen.value = true })
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = pageContentPadding(horizontal = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A sender's name appears only on others' messages, and only once the members list
            // contains that sender.
            items(messages, key = { it.id }) { message ->
                val mine = message.senderUid == state.ownerUid
                Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    Column(
                        Modifier.widthIn(max = 280.dp)
                            .communityCard(12.dp, if (mine) NelkanoColors.primarySoft else NelkanoColors.surface)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                    ) {
                        if (!mine) members.firstOrNull { it.uid == message.senderUid }?.let {
                            LocalizedText(it.name, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = NelkanoColors.primary)
                        }
                        LocalizedText(message.body, fontSize = 14.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            CommunityInput(draft.value, { draft.value = it }, "Escribe un mensaje", Modifier.weight(1f))
            CommunityIconButton(
                "Enviar mensaje",
                Res.drawable.ui_send,
                onClick = { operate { groups.send(group.id, draft.value); draft.value = "" } },
                enabled = !busy.value && draft.value.isNotBlank(),
                size = 33.dp,
            )
        }
        if (failed.value) LocalizedText("No se pudo completar la acción.", Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
    }
    if (optionsOpen.value) {
        CommunityModal("Opciones del grupo", { optionsOpen.value = false }) {
            LocalizedText("Invitar amigos", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Friends already in the loaded members list are not offered. Until members load,
            // every friend is.
            friends.filter { friend -> members.none { it.uid == friend.uid } }.sortedWith(ChatFriendNameComparator()).forEach { friend ->
                key(friend.uid) {
                    // invited is passed to inviteFriendToGroup and, once true, disables this
                    // friend's button. It lives inside the modal, so closing the modal forgets it.
                    val invited = remember { mutableStateOf(false) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CommunityInitial(friend.name, friend.avatarColor)
                        LocalizedText(friend.name, Modifier.weight(1f), fontSize = 14.sp)
                        CommunityAction(if (invited.value) "Invitado" else "Invitar", {
                            operate { inviteFriendToGroup(groups, group, friend, invited) }
                        }, enabled = !busy.value && !invited.value)
                    }
                }
            }
            CommunityAction(if (group.muted) "Activar avisos" else "Silenciar grupo", { operate { toggleGroupMuted(groups, group) } }, Modifier.fillMaxWidth())
            // Lasting actions close the options modal and wait in pending for a second
            // confirmation instead of running at once.
            fun confirm(action: PendingGroupAction) {
                optionsOpen.value = false
                pending.value = action
            }
            // The owner can hand the group to any other loaded member or delete it. Anyone else
            // can only leave.
            if (own) {
                members.filter { it.uid != group.ownerUid }.forEach { member ->
                    CommunityAction("Ceder a ${member.name}", {
                        confirm(PendingGroupAction("Ceder el grupo", "${member.name} pasará a ser propietario de ${group.name}.") {
                            transferGroupOwnership(groups, group, member)
                        })
                    }, Modifier.fillMaxWidth())
                }
                CommunityAction("Eliminar grupo", {
                    confirm(PendingGroupAction("Eliminar grupo", "${group.name} se eliminará para todos sus miembros.") { deleteGroup(groups, group, back) })
                }, Modifier.fillMaxWidth())
            } else {
                CommunityAction("Salir del grupo", {
                    confirm(PendingGroupAction("Salir del grupo", "Dejarás de recibir los mensajes de ${group.name}.") { leaveGroup(groups, group, back) })
                }, Modifier.fillMaxWidth())
            }
        }
    }
    pending.value?.let { action ->
        CommunityModal(action.label, { pending.value = null }) {
            LocalizedText(action.description)
            // The stored action runs through operate, so busy disables this button while it runs.
            // performPendingGroupAction also receives pending.
            CommunityAction(action.label, { operate { performPendingGroupAction(action, pending) } }, Modifier.fillMaxWidth(), primary = true, enabled = !busy.value)
        }
    }
}
