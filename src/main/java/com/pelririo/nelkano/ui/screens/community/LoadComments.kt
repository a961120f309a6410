/*
 * Fetches a post's comments and replaces the whole list held in Compose state.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityPost

suspend fun loadComments(
    community: Community,
    post: CommunityPost,
    comments: MutableState<List<CommunityComment>>,
) {
    // If the fetch throws, the assignment never happens and the previous list stays in place.
    comments.value = community.comments(post)
}
