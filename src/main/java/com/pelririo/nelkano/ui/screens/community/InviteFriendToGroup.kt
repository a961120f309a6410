package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroups

/** Sends [friend] a group invitation and flips the in-sheet row to "invited". */
internal suspend fun inviteFriendToGroup(
    groups: CommunityGroups,
    group: CommunityGroup,
    friend: ChatFriend,
    invited: MutableState<Boolean>,
) {
    groups.invite(group.id, friend.uid)
    // Set only after invite returns, so a thrown invite leaves the row not invited.
    invited.value = true
}
