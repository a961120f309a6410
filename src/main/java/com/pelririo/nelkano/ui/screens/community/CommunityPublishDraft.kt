/*
 * Builds a CommunityDraft from the composer's body, audience, linked game and optional screen,
 * publishes it, and only then calls onPublished.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityDraft
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun communityPublishDraft(
    community: Community, onPublished: () -> Unit,
    attachment: MutableState<Pair<GalleryImage, VideoScreen>?>,
    gallery: GalleryOwner?, body: MutableState<String>,
    audience: MutableState<CommunityAudience>, linkedGame: MutableState<CommunityGame?>
) {
    // Without an attachment the draft is published without a screen
    val screen = attachment.value?.first?.run {
        // An attachment with no gallery, or one where forSharing returns null, stops with
        // IllegalStateException before anything is published.
        gallery?.forSharing(this) ?: throw IllegalStateException("La captura ya no está disponible.")
    }
    val draft = CommunityDraft(
        body.value, audience.value, linkedGame.value, screen
    )
    community.publish(draft)
    // Runs only after publish returns normally, so a publish that throws skips it.
    onPublished()
}
