/*
 * Renders one post of a lazy feed as a card. Its select, filter-by-author, clear and delete
 * callbacks are built once per post and handed to CommunityPostCard.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityQuery

@Composable
fun CommunityFeedItem(
    scope: LazyItemScope,
    index: Int,
    items: List<CommunityPost>,
    community: Community,
    feedState: MutableState<CommunityFeed?>,
    author: CommunityProfile?,
    selectedState: MutableState<CommunityPost?>,
    queryState: MutableState<CommunityQuery>,
    viewerState: State<Int?>,
    deletedPostsState: MutableState<Set<Int>>,
) {
    val post = items[index]
    val selectPost = remember(post) {
        selectPostAction(post, selectedState)
    }
    val selectFilterAuthor = remember(post) {
        changeQueryAction(post, selectedState, queryState)
    }
    // This has no keys, so the callback keeps the selection and query states from the first
    // composition.
    val showAllAuthors = remember {
        clearSelectionAction(selectedState, queryState)
    }
    // A post is the viewer's own only when its author uid is known and equals the viewer's, so two
    // null uids never match.
    val isOwn = post.author.uid != null && post.author.uid == viewerState.value
    // This is rebuilt when the feed state or the post changes, so the action always holds the
    // current feed.
    val deletePost = remember(feedState, post) {
        deletePostAction(post, deletedPostsState, feedState, selectedState)
    }
    CommunityPostCard(
        community = community,
        post = post,
        onSelectPost = selectPost,
        onSelectAuthor = selectFilterAuthor,
        onClearAuthor = showAllAuthors,
        isOwn = isOwn,
        onDeletePost = deletePost,
        showCollection = author != null,
    )
}
