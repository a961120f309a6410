package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.GalleryImage

/**
 * Carries one gallery image to publish; holds no other publish options.
 */
class CommunityPublishRequest(
    val image: GalleryImage
)
