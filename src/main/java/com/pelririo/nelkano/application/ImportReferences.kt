/*
 * Imports resource references one batch at a time under the importRequests lock. It uses the
 * provider path when the library.import operation is active and the native path otherwise. While
 * an import runs, state is flagged busy and activeImport holds the running job. On cancellation, a
 * cancelled transfer is recorded before the exception is rethrown.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.ResourceRef
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun LibraryOwner.importReferences(
    references: List<ResourceRef>
) {
    if (references.isEmpty()) return

    importRequests.withLock {
        activeImport.value = currentCoroutineContext().job
        mutable.update {
            it.copy(
                busy = true,
                message = null,
                importingName = null,
                importTransfer = LocalImportTransfer(
                    phase = LocalImportPhase.IMPORTING
                )
            )
        }
        // This is captured after the busy update, so previous already carries busy and the
        // IMPORTING phase.
        val previous = mutable.value
        try {
            if (operations.active("library.import")) {
                importThroughProvider(references, previous)
            } else {
                importNative(references)
            }
        } catch (failure: CancellationException) {
            // NonCancellable lets the suspending cleanup finish inside a coroutine that is already
            // cancelled.
            withContext(NonCancellable) { cancelImport(previous) }
            throw failure
        } finally {
            activeImport.value = null
            mutable.update { it.copy(busy = false, importingName = null) }
        }
    }
}
