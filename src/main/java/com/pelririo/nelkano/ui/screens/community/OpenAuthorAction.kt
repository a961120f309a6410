/*
 * A no-argument callback that passes the bound post's author and the query state to openAuthor on
 * the selected-post state.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityQuery

private class OpenAuthorAction(
    private val post: CommunityPost,
    private val selected: MutableState<CommunityPost?>,
    private val query: MutableState<CommunityQuery>
) : () -> Unit {
    override fun invoke() = selected.openAuthor(query, post.author)
}
