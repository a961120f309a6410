/*
 * Asks the community to react to a post and stores the returned reaction. The second overload
 * marks a change as in progress, runs the first through report, and writes any reported message
 * into the error state.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction

suspend fun changeReaction(
    community: Community,
    post: CommunityPost,
    reactionState: MutableState<CommunityReaction?>,
    errorState: MutableState<String?>,
) {
    reactionState.value = community.react(post)
    // Reached only after react returns, so a stale error is cleared only on success.
    errorState.value = null
}

suspend fun changeReaction(
    changing: MutableState<Boolean>,
    community: Community,
    post: CommunityPost,
    reaction: MutableState<CommunityReaction?>,
    error: MutableState<String?>,
) {
    changing.value = true
    try {
        report({ changeReaction(community, post, reaction, error) }) {
            error.value = it
        }
    } finally {
        // This is in finally, so the in-progress flag drops even when the call throws or is
        // cancelled.
        changing.value = false
    }
}
