/*
 * Deletes the whole conversation with one friend by passing the call straight to the chat.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityChat

internal suspend fun deleteChatConversation(chat: CommunityChat, friend: ChatFriend) {
    chat.deleteConversation(friend)
}
