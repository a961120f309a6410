/*
 * Wraps communityPublishDraft with a busy flag and error reporting.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun communityPublishTask(
    busy: MutableState<Boolean>, community: Community, onPublished: () -> Unit,
    attachment: MutableState<Pair<GalleryImage, VideoScreen>?>,
    gallery: GalleryOwner?, body: MutableState<String>,
    audience: MutableState<CommunityAudience>,
    linkedGame: MutableState<CommunityGame?>, error: MutableState<String?>
) {
    busy.value = true
    // The finally clause resets busy even if an exception escapes report, so the flag never stays
    // true after this call ends.
    try {
        // report gets the publish call plus a handler that writes the string it passes into error.
        report({
            communityPublishDraft(
                community, onPublished, attachment, gallery, body, audience, linkedGame
            )
        }, { error.value = it })
    } finally { busy.value = false }
}
