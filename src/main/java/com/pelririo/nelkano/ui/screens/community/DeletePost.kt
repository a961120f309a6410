/*
 * Deletes a post while publishing a deleting flag and error text as Compose state for the caller's
 * UI.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityPost

suspend fun deletePost(
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
    community: Community,
    post: CommunityPost,
    onDeleted: () -> Unit,
) {
    deleting.value = true
    error.value = null
    try {
        // onDeleted runs only after delete returns, and the finally block resets deleting whatever
        // report does.
        report({ community.delete(post); onDeleted() }) {
            error.value = it
        }
    } finally {
        deleting.value = false
    }
}
