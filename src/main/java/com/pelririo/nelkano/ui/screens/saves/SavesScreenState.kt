package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameId
import java.util.concurrent.CancellationException

// State helpers of the Saves tab, shared by SavesScreen and its actions.

/** Reloads the captures of [gameIds]; a failure keeps the last list and shows its message. */
internal suspend fun refreshImages(
    gameIds: List<GameId>,
    images: MutableState<List<GalleryImage>>,
    imagesLoaded: MutableState<Boolean>,
    imageError: MutableState<String?>,
    gallery: GalleryOwner,
) {
    try {
        images.value = gallery.images(gameIds).sortedByDescending { it.createdAt }
        imageError.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        imageError.value = error.message ?: "No se pudieron cargar las imágenes."
    } finally {
        imagesLoaded.value = true
    }
}

internal fun isSelecting(selecting: MutableState<Boolean>) = selecting.value
internal fun setSelecting(selecting: MutableState<Boolean>, value: Boolean) { selecting.value = value }
internal fun isDeleting(deleting: MutableState<Boolean>) = deleting.value
internal fun currentSelection(selection: MutableState<List<String>>) = selection.value
internal fun selectionOf(selection: MutableState<Set<String>>) = selection.value
internal fun setSelection(selection: MutableState<List<String>>, value: List<String>) { selection.value = value }
internal fun toggleSelection(selection: MutableState<List<String>>, key: String) {
    selection.value = if (key in selection.value) selection.value - key else selection.value + key
}
internal fun closeSelection(selecting: MutableState<Boolean>, selection: MutableState<List<String>>) {
    selecting.value = false
    selection.value = emptyList()
}
internal fun setPendingDeletion(pendingDeletion: MutableState<List<String>?>, ids: List<String>?) { pendingDeletion.value = ids }
internal fun setPreviewImage(previewImage: MutableState<GalleryImage?>, image: GalleryImage?) { previewImage.value = image }
internal fun setStatus(status: MutableState<String?>, message: String?) { status.value = message }
internal fun setExporting(exporting: MutableState<Boolean>, value: Boolean) { exporting.value = value }
internal fun readZoom(zoom: MutableState<Float>) = zoom.value
internal fun writeZoom(zoom: MutableState<Float>, value: Float) { zoom.value = value }
internal fun readOffset(offset: MutableState<Offset>) = offset.value
internal fun writeOffset(offset: MutableState<Offset>, value: Offset) { offset.value = value }
