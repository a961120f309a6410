/*
 * Applies one transfer progress report to catalog state, but only while a download is busy and its
 * generation and detail still match.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.update

internal class DownloadProgressUpdate(
    private val owner: ModuleCatalogOwner,
    private val generation: Long,
    private val detail: Long,
    private val progress: ModuleTransferProgress,
    private val release: CatalogModuleRelease,
) {
    fun update() {
        if (owner.downloadBusy && owner.downloadCurrent(generation, detail)) owner.mutable.update {
            // received is clamped to 0..sizeBytes, so 120 of a 100-byte release shows 100, and a
            // negative size clamps to 0.
            it.copy(
                phase = if (progress.verifying) ModuleCatalogPhase.VERIFYING else ModuleCatalogPhase.DOWNLOADING,
                received = progress.received.coerceIn(0L, release.sizeBytes.coerceAtLeast(0L)),
                total = release.sizeBytes,
            )
        }
    }
}
