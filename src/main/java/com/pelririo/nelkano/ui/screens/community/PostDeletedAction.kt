/*
 * Binds one post to the deleted-id set, the feed state and the selected-post state, and passes all
 * four to postDeleted by name when invoked; here the feed state is nullable.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityPost

private class PostDeletedAction(
    private val post: CommunityPost,
    private val deletedPosts: MutableState<Set<String>>,
    private val feed: MutableState<CommunityFeed?>,
    private val selected: MutableState<CommunityPost?>
) : () -> Unit {
    override fun invoke() = postDeleted(
        deletedPosts = deletedPosts,
        feed = feed,
        selected = selected,
        post = post
    )
}
