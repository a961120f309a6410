/*
 * Marks the conversation with one friend as read by passing the call to the chat.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityChat

internal suspend fun markChatRead(chat: CommunityChat, friend: ChatFriend) {
    chat.markRead(friend)
}
