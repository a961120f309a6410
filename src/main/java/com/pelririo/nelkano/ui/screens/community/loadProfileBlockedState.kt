/*
 * Asks the community whether the peer user is blocked and passes the answer to setProfileBlocked.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.Community

internal suspend fun loadProfileBlockedState(
    community: Community,
    peer: Int,
    blocked: MutableState<Boolean>
) {
    blocked.setProfileBlocked(community.isUserBlocked(peer))
}
