/*
 * Fetches the page after the next cursor for pageQuery and appends it to the current feed, unless
 * the shown query changed meanwhile.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityQuery

suspend fun loadNextPage(
    community: Community,
    pageQuery: CommunityQuery,
    next: String,
    current: CommunityFeed,
    query: MutableState<CommunityQuery>,
    feed: MutableState<CommunityFeed>
) {
    val fetched = community.feed(pageQuery, next)
    // Ignore the page if the query changed while it was loading.
    if (query.value != pageQuery) return
    // The first occurrence of each id wins, so ids [a, b] merged with [b, c] give [a, b, c].
    val posts = (current.posts + fetched.posts).distinctBy { it.id }
    feed.value = fetched.copy(posts = posts)
}
