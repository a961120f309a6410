/*
 * Fills a produceState holder with the image the chat returns for one message, assigning a null
 * result as is.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.ProduceStateScope
import com.pelririo.nelkano.application.ChatMessage
import com.pelririo.nelkano.application.CommunityChat
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun ProduceStateScope<VideoScreen?>.loadChatBubbleImage(
    chat: CommunityChat,
    message: ChatMessage,
) {
    value = chat.image(message)
}
