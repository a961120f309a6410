/*
 * Sends a friend request to the author, then sets inviteSent; if requestFriend throws, the flag
 * stays unchanged.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityProfile

suspend fun sendFriendRequest(
    community: Community,
    author: CommunityProfile,
    inviteSent: MutableState<Boolean>
) {
    community.requestFriend(author)
    inviteSent.value = true
}
