package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityGame

internal suspend fun CommunityWebService.featuredGame(
    uid: Int,
    token: String,
): CommunityGame? {
    // The game is only returned when both key and title are present; either missing means no
    // featured game.
    val response = CommunityTransport.json("/eca/community-featured-game/$uid", token)
    val key = value(response, "key")
    val title = value(response, "title")
    return if (key != null && title != null) CommunityGame(key, title) else null
}
