/*
 * Fetches the current reaction for a post from the community and writes it into the reaction
 * state, replacing any earlier value.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction

suspend fun loadPostReaction(
    community: Community,
    post: CommunityPost,
    reactionState: MutableState<CommunityReaction?>,
) {
    reactionState.value = community.reaction(post)
}
