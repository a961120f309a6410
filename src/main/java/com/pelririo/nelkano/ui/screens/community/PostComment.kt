/*
 * Submits the typed comment, then clears the input and reloads the list, holding busy true
 * throughout and passing any reported message to error.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityPost

suspend fun postComment(
    busy: MutableState<Boolean>,
    community: Community,
    post: CommunityPost,
    onChanged: () -> Unit,
    input: MutableState<String>,
    comments: MutableState<List<CommunityComment>>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        report({
            // Clearing input and reloading come after comment returns, so a send that throws keeps
            // the draft text.
            val content = input.value
            community.comment(post, content)
            input.value = ""
            comments.value = community.comments(post)
            onChanged()
        }) { error.value = it }
    } finally {
        busy.value = false
    }
}
