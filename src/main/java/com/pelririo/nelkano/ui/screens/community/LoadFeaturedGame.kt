/*
 * Fetches the featured game for an author uid and publishes it as the value of the produce-state
 * scope.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.ProduceStateScope

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame

suspend fun loadFeaturedGame(
    scope: ProduceStateScope<CommunityGame?>,
    community: Community,
    authorUid: Int,
) {
    scope.value = community.featuredGame(authorUid)
}
