/*
 * Renders one gallery grid cell: it takes the image at the index, looks up its game's title, and
 * passes GalleryImageTile the selection flags and three callbacks. The callbacks toggle the
 * image's key in the shared selection list, enter selection mode with the image selected, or open
 * the image in preview. Each callback does nothing while deleting is true.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId

internal class SavesGridItemFn(
    private val items: List<GalleryImage>,
    private val gamesById: Map<GameId, GameDescriptor>,
    private val gallery: GalleryOwner,
    private val selection: MutableState<List<String>>,
    private val selecting: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val previewImage: MutableState<GalleryImage?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val image = items[index]
        val descriptor = gamesById[image.gameId]
        // An image whose game is missing from gamesById gets an empty title.
        val gameTitle = descriptor?.title ?: ""
        val isSelecting = selecting.value
        val isSelected = selection.value.contains(image.key)
        // The lambdas are remembered, keyed on the state objects and the image. deleting and
        // previewImage are read only when a lambda runs, so they are not needed as keys.
        val onToggle: () -> Unit = remember(selection, image) {
            {
                if (!deleting.value) {
                    selection.value = if (image.key in selection.value) {
                        selection.value - image.key
                    } else {
                        selection.value + image.key
                    }
                }
            }
        }
        val onSelect: () -> Unit = remember(selecting, selection, image) {
            {
                if (!deleting.value) {
                    selecting.value = true
                    if (image.key !in selection.value) selection.value = selection.value + image.key
                }
            }
        }
        val onPreview: () -> Unit = remember(image) {
            {
                if (!deleting.value) previewImage.value = image
            }
        }
        GalleryImageTile(
            gallery,
            image,
            gameTitle,
            index,
            isSelecting,
            isSelected,
            onToggle,
            onSelect,
            onPreview,
        )
    }
}
