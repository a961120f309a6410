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
    // The error is cleared only after react succeeds; if it throws, the old error and reaction
    // stay.
    reactionState.value = community.react(post)
    errorState.value = null
}
