/*
 * Holds a post body with its audience and, optionally, a game and screen image.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoScreen

data class CommunityDraft(
    val body: String,
    val audience: CommunityAudience,
    val game: CommunityGame?,
    val image: VideoScreen?
)
