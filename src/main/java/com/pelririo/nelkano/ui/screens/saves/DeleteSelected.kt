/*
 * Deletes the selected items, either from the image gallery or through the onDelete callback. On
 * success it removes the deleted keys from the selection, and leaves selection mode once nothing
 * is left selected. Any failure other than cancellation becomes a message in deletionError. The
 * deleting flag and the pending list are reset on every exit.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameId
import java.util.concurrent.CancellationException

internal suspend fun deleteSelected(
    imagesTab: Boolean,
    gallery: GalleryOwner?,
    onDelete: suspend (List<String>) -> Unit,
    ids: List<String>,
    images: MutableState<List<GalleryImage>>,
    gameIds: List<GameId>,
    imagesLoaded: MutableState<Boolean>,
    imageError: MutableState<String?>,
    selection: MutableState<List<String>>,
    selecting: MutableState<Boolean>,
    deletionError: MutableState<String?>,
    deleting: MutableState<Boolean>,
    pendingDeletion: MutableState<List<String>?>,
) {
    try {
        if (imagesTab && gallery != null) {
            val selected = images.value.filter { it.key in ids }
            try {
                gallery.delete(selected)
            } finally {
                // The gallery is reloaded even when the deletion fails part-way.
                refreshImages(gameIds, images, imagesLoaded, imageError, gallery)
            }
        } else {
            onDelete(ids)
        }
        // Reached only after a successful deletion. For example, selection [a, b, c] minus ids [a,
        // c] leaves [b], so selecting stays true.
        selection.value = selection.value - ids.toSet()
        if (selection.value.isEmpty()) selecting.value = false
    } catch (exception: CancellationException) {
        // Cancellation is rethrown before the general Exception handler, so a cancelled coroutine
        // stays cancelled instead of showing an error.
        throw exception
    } catch (exception: Exception) {
        deletionError.value = exception.message ?: if (imagesTab) {
            "No se pudieron eliminar las imágenes."
        } else {
            "No se pudieron eliminar los savestates."
        }
    } finally {
        deleting.value = false
        pendingDeletion.value = null
    }
}
