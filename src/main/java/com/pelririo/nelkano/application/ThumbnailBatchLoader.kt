/*
 * Fetches thumbnails for a batch of modules concurrently, at most four at once, and stores each in
 * catalog state keyed by its URL. A result is kept only while the catalog is open, the list
 * generation is unchanged and the module still shows that URL.
 */
package com.pelririo.nelkano.application

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class ThumbnailBatchLoader(
    private val owner: ModuleCatalogOwner,
    private val batch: List<CatalogModule>,
    private val generation: Long,
) {
    suspend fun load() {
        val permits = Semaphore(4)
        coroutineScope { batch.forEach { module -> launch { fetchThumbnail(permits, module) } } }
    }

    private suspend fun fetchThumbnail(permits: Semaphore, module: CatalogModule) {
        permits.acquire()
        try {
            // Falls back to imageUrl, and a module with neither is skipped.
            val key = module.thumbnailUrl ?: module.imageUrl
            val raw = key?.let { owner.gateway.thumbnail(it) }
            if (raw != null) {
                // Drops the result if this coroutine was cancelled during the fetch.
                currentCoroutineContext().ensureActive()
                if (!owner.closed && generation == owner.listGeneration) {
                    // A module whose id or image URL changed since the batch began gets no entry.
                    owner.mutable.update { state ->
                        val current = state.items.any {
                            it.id == module.id && (it.thumbnailUrl ?: it.imageUrl) == key
                        }
                        if (!current) {
                            state
                        } else {
                            // Keep only the most recently added thumbnails.
                            state.copy(
                                thumbnails = (state.thumbnails + (requireNotNull(key) to raw)).entries
                                    .toList().takeLast(40)
                                    .associate { item -> item.toPair() },
                            )
                        }
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the scope can stop, while other errors just leave that
            // thumbnail missing.
            throw exception
        } catch (ignored: Exception) {
        } finally {
            // Released in finally, so a failed fetch never blocks the other launches.
            permits.release()
        }
    }
}
