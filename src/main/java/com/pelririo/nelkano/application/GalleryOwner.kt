/*
 * Builds a flat gallery of captures across several games from SaveStorage, and passes thumbnail,
 * sharing and export requests straight to it using each image's game and capture ids. Deletes are
 * serialised by one mutex, so batch deletes on the same owner never interleave.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.VideoScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GalleryOwner(private val storage: SaveStorage) {
    private val deletion = Mutex()

    suspend fun images(games: List<GameId>): List<GalleryImage> = buildList {
        // Duplicate game ids are dropped so the same captures are not listed twice.
        games.distinct().forEach { game ->
            storage.captures(game).forEach { capture ->
                add(GalleryImage(game, capture.id, capture.createdAt))
            }
        }
    }

    suspend fun thumbnail(image: GalleryImage): VideoScreen? =
        storage.captureThumbnail(image.gameId, image.captureId)

    suspend fun forSharing(image: GalleryImage): VideoScreen? =
        storage.captureForSharing(image.gameId, image.captureId)

    val canExport: Boolean
        get() = storage.canExportCaptures

    suspend fun export(image: GalleryImage): Boolean =
        storage.exportCapture(image.gameId, image.captureId)

    suspend fun delete(images: List<GalleryImage>) {
        deletion.withLock {
            var failed = 0
            // Images sharing a key are removed only once.
            images.distinctBy { it.key }.forEach { image ->
                try {
                    storage.removeCapture(image.gameId, image.captureId)
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so it stops the batch instead of counting as a
                    // failed delete.
                    throw cause
                } catch (cause: Exception) {
                    // A failure does not stop the loop, so the remaining images are still
                    // attempted.
                    failed++
                }
            }
            // Throws IllegalStateException after the loop if any removal failed.
            check(failed == 0) { "No se pudieron eliminar todas las imágenes seleccionadas." }
        }
    }
}
