/*
 * Saves game as the featured game, then copies it into selected. If setFeaturedGame throws,
 * selected keeps its old value.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame

internal suspend fun communityFeaturedGameSelect(
    community: Community, game: CommunityGame, selected: MutableState<CommunityGame?>
) {
    community.setFeaturedGame(game)
    selected.value = game
}
