/*
 * Exposes a chat friend's uid as a reusable function object.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.ChatFriend

private object ChatFriendUidGetter : (ChatFriend) -> Int {
    override fun invoke(friend: ChatFriend): Int = friend.uid
}
