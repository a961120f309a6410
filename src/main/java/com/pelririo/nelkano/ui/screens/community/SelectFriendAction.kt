/*
 * Click handler that selects one friend by writing that friend's uid into the shared selectedUid
 * state.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.ChatFriend

internal class SelectFriendAction(
    private val friend: ChatFriend,
    private val selectedUid: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        setSelectedUid(selectedUid, friend.uid)
    }
}
