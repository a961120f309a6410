/*
 * Intercepts actions raised by a module panel before they reach onModulePanelAction. A friend-chat
 * request from a panel other than the chat panel, with a known friend owner, is handled here: the
 * friend's row is found in the panel model, then messages open directly or a pending chat is
 * stored and the app navigates to the community screen. Every other action passes through
 * unchanged.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityAccess
import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.ui.components.ApplicationForegroundActions
import com.pelririo.nelkano.ui.navigation.AppDestination

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private class ModulePanelActionHandler(
    private val chatPanel: ModulePanel,
    private val panel: ModulePanel,
    private val friendOwner: Int?,
    private val communityAccess: CommunityAccess,
    private val communityUid: Int?,
    private val onDismissModulePanel: () -> Unit,
    private val foreground: ApplicationForegroundActions,
    private val onModulePanelAction: suspend (String, JsonObject) -> Unit,
    private val chatFriend: MutableState<ChatFriend?>,
    private val messagesOpen: MutableState<Boolean>,
    private val pendingFriendChat: MutableState<Pair<Int, ChatFriend>?>
) : suspend (String, JsonObject) -> Unit {
    override suspend fun invoke(action: String, value: JsonObject) {
        // Friend chat requests from a non-chat panel open the chat directly, or go through the community screen
        if (action == "host-community-friend-chat" && chatPanel != panel && friendOwner != null) {
            // Null when uid is absent or not an integer, which leaves nothing to open.
            val targetUid = value["uid"]?.jsonPrimitive?.intOrNull
            // Without a rows array or a matching friendUid, row stays null.
            val row = panel.model["rows"]?.jsonArray
                ?.map { it.jsonObject }
                ?.firstOrNull { targetUid != null && it.friendUid() == targetUid }
            if (targetUid != null && row != null) {
                // getValue throws if the matched row lacks a label entry.
                val friend = ChatFriend(targetUid, row.getValue("label").jsonPrimitive.content)
                // Needs a connected community whose uid equals friendOwner; for example, owner 7
                // with communityUid 9 takes the pending path.
                if (communityAccess == CommunityAccess.CONNECTED && communityUid == friendOwner) {
                    setChatFriend(chatFriend, friend)
                    setMessagesOpen(messagesOpen, true)
                    onDismissModulePanel()
                } else {
                    setPendingFriendChat(pendingFriendChat, friendOwner to friend)
                    foreground.navigate(AppDestination.COMMUNITY)
                }
            }
            // Even an unmatched friend-chat request stops here and never reaches
            // onModulePanelAction.
            return
        }
        onModulePanelAction(action, value)
    }
}
