/*
 * Turns the capture the composer opened with into a screen and passes it to attachScreen. It
 * throws IllegalStateException when the gallery or the thumbnail is missing.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun communityComposerAttachment(
    gallery: GalleryOwner?, initial: GalleryImage?,
    attachment: MutableState<Pair<GalleryImage, VideoScreen>?>,
    games: List<GameDescriptor>,
    linkedGame: MutableState<CommunityGame?>, error: MutableState<String?>
) {
    val owner = gallery ?: throw IllegalStateException("La captura ya no está disponible.")
    // A null thumbnail is treated like a missing gallery, with the same exception and message, so
    // callers cannot tell the two cases apart.
    val screen = owner.thumbnail(initial) ?: throw IllegalStateException("La captura ya no está disponible.")
    // Only attach the initial capture if nothing has been attached meanwhile
    if (attachment.value == null) attachScreen(games, attachment, linkedGame, error, initial, screen)
}
