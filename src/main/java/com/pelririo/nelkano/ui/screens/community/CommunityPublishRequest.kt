package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.GalleryImage

/**
 * Opens the composer, with the gallery image to publish (null: none yet); holds no other publish options.
 */
class CommunityPublishRequest(
    val image: GalleryImage?
)
