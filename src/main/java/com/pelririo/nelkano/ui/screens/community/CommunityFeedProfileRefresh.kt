/*
 * Fetches the current profile and writes it into the feed query through copy, so all other query
 * fields keep their values.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityQuery

internal suspend fun communityFeedProfileRefresh(
    community: Community, query: MutableState<CommunityQuery>
) {
    val current = query.value
    query.value = current.copy(profile = community.profile())
}
