/*
 * Sends the draft and an optional attached capture to one friend, updating the busy, draft,
 * attachment and error states around the call.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityChat
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.VideoScreen
import java.util.concurrent.CancellationException

internal suspend fun sendChatReply(
    chat: CommunityChat,
    friend: ChatFriend,
    onSent: () -> Unit,
    busy: MutableState<Boolean>,
    attachment: MutableState<Pair<GalleryImage, VideoScreen>?>,
    gallery: GalleryOwner?,
    draft: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // Without an attachment the message is sent as text only.
        val image = attachment.value
        // With an attachment but no gallery, or with a null forSharing result, this throws, and
        // the catch below shows its message.
        val previewImage = if (image == null) null
        else gallery?.forSharing(image.first) ?: error("La captura ya no está disponible.")
        chat.send(friend, draft.value, previewImage)
        // These are cleared only after send succeeds, so a failed send keeps them for a retry.
        draft.value = ""
        attachment.value = null
        onSent()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "No se pudo enviar el mensaje."
    } finally {
        busy.value = false
    }
}
