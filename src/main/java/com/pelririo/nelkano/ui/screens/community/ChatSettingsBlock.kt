/*
 * Toggles the block on one friend by writing the inverse of the given preferences' blocked flag
 * through the chat.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.ChatPreferences
import com.pelririo.nelkano.application.CommunityChat

internal suspend fun setChatBlocked(chat: CommunityChat, friend: ChatFriend, preferences: ChatPreferences) {
    chat.setChatPreference(friend, blocked = !preferences.blocked)
}
