/*
 * Draws the lazy-list entry at an index as a chat bubble for the given chat. Opening an image
 * stores it in viewingImage.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.ChatMessage
import com.pelririo.nelkano.application.CommunityChat
import com.pelririo.nelkano.domain.VideoScreen

internal class ItemContentFunction(
    private val items: List<*>,
    private val chat: CommunityChat,
    private val viewingImage: MutableState<VideoScreen?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        ChatBubble(
            message = items[index] as ChatMessage,
            chat = chat,
            onViewImage = viewingImage::setViewingImage
        )
    }
}
