/*
 * Publishes at most three gallery images: the owner is queried with the games' ids, and only the
 * first three images it returns are kept.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.ProduceStateScope

import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor

internal suspend fun ProduceStateScope<List<GalleryImage>>.loadGalleryCaptures(
    owner: GalleryOwner,
    games: List<GameDescriptor>
) {
    value = owner.images(games.map { item -> item.id }).take(3)
}
