/*
 * A no-argument callback that makes its bound post the selected one, replacing any earlier
 * selection.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityPost

private class SelectPostAction(
    private val post: CommunityPost,
    private val selected: MutableState<CommunityPost?>
) : () -> Unit {
    override fun invoke() {
        selected.value = post
    }
}
