package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction

/**
 * Sets changing while the request runs; any message from report goes into error, which is never
 * cleared here, unlike deletePost.
 */
suspend fun changeReaction(
    changing: MutableState<Boolean>,
    community: Community,
    post: CommunityPost,
    reaction: MutableState<CommunityReaction?>,
    error: MutableState<String?>,
) {
    changing.value = true
    try {
        report(changeReactionRequest(community, post, reaction, error)) {
            error.value = it
        }
    } finally {
        // In finally so the busy flag drops even if the call throws or the coroutine is cancelled.
        changing.value = false
    }
}
