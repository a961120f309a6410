/*
 * Loads the next feed page through loadNextPage while loadingMore is raised, and gives report a
 * handler that stores any message it passes back in error.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityQuery

suspend fun loadMore(
    loadingMore: MutableState<Boolean>,
    community: Community,
    pageQuery: CommunityQuery,
    next: String,
    current: CommunityFeed,
    query: MutableState<CommunityQuery>,
    feed: MutableState<CommunityFeed>,
    error: MutableState<String?>
) {
    loadingMore.value = true
    try {
        report(
            { loadNextPage(community, pageQuery, next, current, query, feed) },
            { error.value = it }
        )
    } finally {
        loadingMore.value = false
    }
}
