/*
 * Fetches the owner's thumbnail for one gallery image and publishes it as the produced state,
 * which is nullable.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.ProduceStateScope

import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun ProduceStateScope<VideoScreen?>.loadGalleryThumbnail(
    owner: GalleryOwner,
    image: GalleryImage
) {
    value = owner.thumbnail(image)
}
