/*
 * Runs sendFriendRequest through report, with a handler that stores a message in error; only
 * sendFriendRequest sets inviteSent.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityProfile

suspend fun requestFriendWithError(
    community: Community,
    author: CommunityProfile,
    inviteSent: MutableState<Boolean>,
    error: MutableState<String?>
) {
    report(
        { sendFriendRequest(community, author, inviteSent) },
        { error.value = it }
    )
}
