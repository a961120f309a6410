/*
 * Fetches the feed for the current query and stores it in the feed state. The query is read once,
 * before the suspend call.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityQuery

suspend fun loadCommunityFeed(
    community: Community,
    queryState: MutableState<CommunityQuery>,
    feedState: MutableState<CommunityFeed?>,
) {
    val query = queryState.value
    feedState.value = community.feed(query)
}
