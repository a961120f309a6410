/*
 * Reads the featured game for uid from the community and stores the result in selected, replacing
 * any earlier choice.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame

internal suspend fun communityFeaturedGameLoader(
    community: Community, uid: Int, selected: MutableState<CommunityGame?>
) {
    selected.value = community.featuredGame(uid)
}
