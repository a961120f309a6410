/*
 * Marks the import transfer as cancelled after refresh and updateImportRevision run with the state
 * captured before the import began.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.update

internal suspend fun LibraryOwner.cancelImport(previous: LibraryState) {
    refresh()
    updateImportRevision(previous)
    // This runs before importReferences' finally block clears importingName, so the cancelled
    // transfer keeps the name.
    mutable.update {
        it.copy(
            importTransfer = LocalImportTransfer(
                phase = LocalImportPhase.CANCELLED,
                name = it.importingName,
                message = "Importación cancelada."
            )
        )
    }
}
