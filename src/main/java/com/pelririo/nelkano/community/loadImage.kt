package com.pelririo.nelkano.community

import com.pelririo.nelkano.domain.VideoScreen

/**
 * Fetches the image bytes with the session token and decodes them into a VideoScreen.
 */
internal suspend fun CommunityWebService.loadImage(url: String, token: String): VideoScreen =
    decodeCommunityImage(CommunityTransport.image(url, token))
