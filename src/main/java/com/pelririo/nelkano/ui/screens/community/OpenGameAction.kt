/*
 * A callback that takes a game and forwards it with the query state to openGame on the
 * selected-post state; it holds no post, so one instance serves any game.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityQuery

private class OpenGameAction(
    private val selected: MutableState<CommunityPost?>,
    private val query: MutableState<CommunityQuery>
) : (CommunityGame) -> Unit {
    override fun invoke(game: CommunityGame) =
        selected.openGame(query, game)
}
