/*
 * Sets a Compose produced state to the title of the label that the community gives a game.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.ProduceStateScope
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame

suspend fun ProduceStateScope<String>.setCommunityGameTitle(community: Community, game: CommunityGame) {
    // Assigning value publishes the title once to the composition reading this state; it is not
    // recomputed later.
    value = community.gameLabel(game).title
}
