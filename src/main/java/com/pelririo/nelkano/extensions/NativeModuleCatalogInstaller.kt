/*
 * Installs catalog releases by checking, downloading and staging a package. For
 * session-authenticated downloads, it keeps the review status returned by currentReview until the
 * session changes. sessionChanged bumps a generation counter, which lets an in-flight prepare
 * detect that the session moved while it worked. The held review is passed to discardReview on a
 * session change, or when a session download fails after staging.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.application.ModuleCatalogException
import com.pelririo.nelkano.application.ModuleCatalogInstaller
import com.pelririo.nelkano.application.ModuleTransferProgress
import com.pelririo.nelkano.sdk.ModuleStatus
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class NativeModuleCatalogInstaller(
    private val downloader: ModulePackageDownloader,
    private val checkInstalled: (CatalogModuleRelease) -> Unit,
    private val stage: suspend (File, CatalogModuleRelease) -> Unit,
    private val currentReview: () -> ModuleStatus? = { null },
    private val discardReview: (ModuleStatus) -> Unit = {},
) : ModuleCatalogInstaller {
    private val generation = AtomicLong()
    private val privateReview = AtomicReference<ModuleStatus?>(null)

    override fun sessionChanged() {
        generation.incrementAndGet()
        privateReview.getAndSet(null)?.let(discardReview)
    }

    override fun check(release: CatalogModuleRelease) {
        try {
            checkInstalled(release)
        } catch (e: IllegalArgumentException) {
            // Rejections from checkInstalled surface as catalog errors, with a fallback message
            // when the exception carries none.
            throw ModuleCatalogException(e.message ?: "No se puede instalar esta versión")
        }
    }

    override suspend fun prepare(release: CatalogModuleRelease, progress: (ModuleTransferProgress) -> Unit) {
        // Captured before any work, so a sessionChanged call during download or staging is caught
        // by the comparison below.
        val startGeneration = generation.get()
        check(release)
        val downloaded = downloader.download(release, progress)
        try {
            currentCoroutineContext().ensureActive()
            downloader.validateSession(release)
            progress(ModuleTransferProgress(downloaded.length(), release.sizeBytes, true))
            stage(downloaded, release)
            if (release.downloadAuth == "session") {
                val candidate = currentReview()
                privateReview.set(candidate)
                try {
                    currentCoroutineContext().ensureActive()
                    downloader.validateSession(release)
                    if (generation.get() != startGeneration) {
                        throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
                    }
                } catch (error: Throwable) {
                    if (candidate != null) {
                        // compareAndSet clears the slot only if no newer review has replaced it,
                        // but the candidate is discarded either way.
                        privateReview.compareAndSet(candidate, null)
                        discardReview(candidate)
                    }
                    throw error
                }
            }
        } finally {
            // Runs on success and on every failure after download returns, so the downloaded file
            // is always removed from then on.
            downloaded.delete()
        }
    }
}
