/*
 * Drives a module catalog screen: a searchable, paged module list with thumbnails, a detail view
 * with paged releases, and a checked package download, all published as one ModuleCatalogState
 * through a StateFlow. Each public call bumps a generation counter and cancels the matching job.
 * Every coroutine re-checks its captured generation, the closed flag and, for details, the module
 * id after each suspension, so results from superseded requests are dropped. A shared retry
 * deadline, set from retry-after hints on failures, blocks new requests until it passes. Two
 * background loops refresh the session every minute and restart the search when the gateway's
 * session revision changes after the screen was first opened.
 */
package com.pelririo.nelkano.application

import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A null installer disables downloading. now returns milliseconds, by default from a monotonic
 * source, so retry deadlines do not move with wall-clock changes.
 */
class ModuleCatalogOwner(
    private val gateway: ModuleCatalogGateway,
    private val installer: ModuleCatalogInstaller?,
    private val scope: CoroutineScope,
    val publicModulesOnWebsite: Boolean = false,
    private val now: () -> Long = catalogClock(),
) {
    /**
     * Mirrors download(), which returns without effect when installer is null.
     */
    val canDownloadPackages: Boolean
        get() = installer != null
    /**
     * URLs of module list pages already requested, with null standing for the first page; a next
     * link that points back into this set is dropped instead of fetched, which ends paging rather
     * than looping.
     */
    private val listPages = mutableSetOf<String?>()
    /**
     * Same bookkeeping as listPages, but for release pages of the module in detailId; cleared
     * whenever the detail view changes.
     */
    private val releasePages = mutableSetOf<String?>()
    private val mutable = MutableStateFlow(ModuleCatalogState())
    val state: StateFlow<ModuleCatalogState> = mutable.asStateFlow()

    /**
     * Set by search or open; until then both background loops do nothing.
     */
    private var opened = false
    private var closed = false
    /**
     * Captured at construction, so the collector's first value, which equals it, does not trigger
     * a refresh.
     */
    private var accountRevision = gateway.sessionRevision.value
    private var listBusy = false
    private var detailBusy = false
    private var downloadBusy = false
    /**
     * Each counter is bumped to invalidate in-flight work of its kind; coroutines compare against
     * the value they captured at launch.
     */
    private var listGeneration = 0L
    private var detailGeneration = 0L
    private var downloadGeneration = 0L
    /**
     * Deadline in now() milliseconds; 0 never blocks because now() is never negative with the
     * default clock.
     */
    private var retryUntil = 0L
    private var listJob: Job? = null
    private var detailJob: Job? = null
    private var downloadJob: Job? = null
    private var thumbnailJob: Job? = null
    private var detailId: String? = null

    init {
        // Reacts only after the screen was opened, while not closed, and only to a new revision;
        // the download is cancelled first, then refresh re-runs search, which also drops the
        // detail view.
        scope.launch {
            gateway.sessionRevision.collect { revision ->
                if (opened && revision != accountRevision && !closed) {
                    accountRevision = revision
                    cancelDownload()
                    refresh()
                }
            }
        }
        scope.launch {
            // The refresh is attempted once per minute while opened; cancellation is rethrown so
            // the loop ends with the scope.
            while (isActive) {
                delay(60_000)
                if (opened && !closed) {
                    try {
                        gateway.refreshSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A failed refresh is retried on the next tick.
                    }
                }
            }
        }
    }

    /**
     * While a download is busy or a package awaits review, the current phase is kept so list or
     * detail loads cannot hide it; otherwise any busy metadata request yields LOADING.
     */
    private fun metadataPhase(): ModuleCatalogPhase =
        if (downloadBusy ||
            mutable.value.phase == ModuleCatalogPhase.REVIEW_READY
        ) mutable.value.phase
        else if (listBusy || detailBusy) ModuleCatalogPhase.LOADING else ModuleCatalogPhase.IDLE

    /**
     * Rounds up to whole seconds, so any remaining fraction still blocks: 1,500 ms gives 1 + 1 =
     * 2, 2,000 ms gives 2, and a passed deadline clamps to 0.
     */
    private fun remainingRetry(): Long {
        val remaining = (retryUntil - now()).coerceAtLeast(0L)
        return (remaining / 1_000) + if (remaining % 1_000 > 0) 1 else 0
    }
    /**
     * When allowed it clears the stale hint; when blocked it sets the wait message and seconds,
     * and every caller returns without starting a request.
     */
    private fun canRequest(): Boolean {
        val seconds = remainingRetry()
        if (seconds <= 0) {
            mutable.update { it.copy(retryAfterSeconds = null) }
            return true
        }
        mutable.update {
            it.copy(
                message = "Espera $seconds segundos antes de volver a intentarlo.",
                retryAfterSeconds = seconds,
            )
        }
        return false
    }

    /**
     * Only ModuleCatalogException carries a retry hint; zero or negative hints are ignored.
     * Seconds are clamped before multiplying so the product cannot overflow, and the deadline
     * saturates at Long.MAX_VALUE. Example: hint 30 at now 5,000 gives retryUntil 35,000 and
     * retryAfterSeconds 30.
     */
    private fun failure(error: Exception, fallback: String) {
        val known = error as? ModuleCatalogException
        known?.retryAfterSeconds
            ?.coerceAtLeast(0L)
            ?.takeIf { it > 0 }
            ?.let { seconds ->
                val millis = seconds.coerceAtMost(Long.MAX_VALUE / 1_000) * 1_000
                val current = now()
                retryUntil = if (current <= Long.MAX_VALUE - millis) current + millis else Long.MAX_VALUE
            }
        // Callers clear their busy flag before calling, so metadataPhase here reflects the
        // remaining work; a blank exception message falls back to the caller's text.
        mutable.update {
            val seconds = remainingRetry()
            it.copy(phase = metadataPhase(), message = known?.message?.takeIf(String::isNotBlank) ?: fallback, retryAfterSeconds = seconds.takeIf { value -> value > 0 })
        }
    }

    /**
     * Bumping downloadGeneration makes downloadCurrent false for the running download and its
     * progress callbacks. State is left alone; callers reset phase and progress themselves.
     */
    private fun cancelTransfer() {
        downloadGeneration++
        downloadJob?.cancel()
        downloadJob = null
        downloadBusy = false
    }

    /**
     * Full reset: every job is cancelled and the state is replaced by a fresh one holding only the
     * query, which also drops thumbnails, selection and messages. If the retry window is still
     * open, the list stays empty with the wait message.
     */
    fun search(query: ModuleCatalogQuery) {
        opened = true
        closed = false
        listGeneration++
        detailGeneration++
        listJob?.cancel()
        detailJob?.cancel()
        thumbnailJob?.cancel()
        cancelTransfer()
        listBusy = false
        detailBusy = false
        detailId = null
        listPages.clear()
        releasePages.clear()
        mutable.value = ModuleCatalogState(query = query)
        if (!canRequest()) return
        requestModules(null, replace = true)
    }

    /**
     * Repeats the current query with the same full reset as a new search.
     */
    fun refresh() = search(mutable.value.query)

    /**
     * Ignored while a list request runs or when there is no next link; a link that was already
     * requested is cleared instead of fetched.
     */
    fun loadMore() {
        if (closed || listBusy) return
        val next = mutable.value.nextUrl ?: return
        if (next in listPages) {
            mutable.update { it.copy(nextUrl = null) }
            return
        }
        if (!canRequest()) return
        requestModules(next, replace = false)
    }

    /**
     * The page key is recorded before the fetch so a duplicate next link is recognised, and
     * removed on failure so the same page can be retried.
     */
    private fun requestModules(next: String?, replace: Boolean) {
        val generation = listGeneration
        val query = mutable.value.query
        listPages += next
        listBusy = true
        mutable.update { it.copy(phase = metadataPhase(), message = null) }
        listJob = scope.launch {
            try {
                val page = gateway.modules(query, next)
                ensureActive()
                if (closed || generation != listGeneration) return@launch
                listBusy = false
                // replace starts from an empty list; otherwise the page is appended. Duplicates by
                // id keep the first occurrence. The next link is kept only if it is non-blank and
                // not requested before.
                mutable.update {
                    it.copy(
                        items = ((if (replace) emptyList() else it.items) + page.items).distinctBy(CatalogModule::id),
                        nextUrl = page.nextUrl?.takeIf { url -> url.isNotBlank() && url !in listPages },
                        phase = metadataPhase(),
                        message = null,
                    )
                }
                // Started only after a page was applied, tied to the same list generation.
                thumbnails(page.items, generation)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (closed || generation != listGeneration) return@launch
                listPages -= next
                listBusy = false
                failure(error, "No se pudo cargar el catálogo. Puedes volver a intentarlo.")
            } finally {
                // finally also runs on success and cancellation; the guard keeps a superseded job
                // from touching flags owned by a newer request.
                if (!closed && generation == listGeneration) {
                    listBusy = false
                    mutable.update { it.copy(phase = metadataPhase()) }
                }
            }
        }
    }

    /**
     * Picks items whose thumbnail URL, or full image URL as fallback, is not yet cached, one item
     * per URL, at most 40. The previous thumbnail job is cancelled so only one batch runs at a
     * time.
     */
    private fun thumbnails(items: List<CatalogModule>, generation: Long) {
        thumbnailJob?.cancel()
        val current = mutable.value.thumbnails
        val visible = items
            .filter { item ->
                (item.imageThumbnailUrl ?: item.imageUrl)?.let { url -> url !in current } == true
            }
            .distinctBy { item -> item.imageThumbnailUrl ?: item.imageUrl }
            .take(40)
        thumbnailJob = scope.launch {
            visible.forEach { item ->
                ensureActive()
                val url = item.imageThumbnailUrl ?: item.imageUrl ?: return@forEach
                // A failed fetch skips that item; once the job is cancelled, ensureActive at the
                // start of the next iteration ends the loop.
                val bytes = runCatching { gateway.thumbnail(url) }.getOrNull() ?: return@forEach
                ensureActive()
                // Images over 262,144 bytes are not cached, nor are results that arrive after a
                // new search or close.
                if (closed || generation != listGeneration || bytes == null || bytes.size > 262_144) return@forEach
                mutable.update { value -> value.copy(thumbnails = value.thumbnails + (url to bytes)) }
            }
        }
    }

    /**
     * Blank ids are ignored. The list entry, if present, is shown at once as the selection while
     * releases and download progress are cleared; the module and its first release page are then
     * fetched in one job.
     */
    fun open(id: String) {
        if (id.isBlank()) return
        opened = true
        closed = false
        detailGeneration++
        detailJob?.cancel()
        cancelTransfer()
        detailId = id
        releasePages.clear()
        detailBusy = false
        mutable.update {
            it.copy(
                selected = it.items.firstOrNull { module -> module.id == id },
                releases = emptyList(),
                nextReleasesUrl = null,
                selectedVersion = null,
                phase = ModuleCatalogPhase.IDLE,
                received = 0,
                total = 0,
                message = null,
            )
        }
        if (!canRequest()) return
        val generation = detailGeneration
        detailBusy = true
        // null marks the first release page as requested, so a next link pointing back to it is
        // dropped.
        releasePages += null
        mutable.update { it.copy(phase = metadataPhase()) }
        detailJob = scope.launch {
            try {
                val module = gateway.module(id)
                ensureActive()
                if (!detailCurrent(generation, id)) return@launch
                // A response for another id is thrown into the error path below, which reports it
                // as a failure.
                if (module.id != id) throw ModuleCatalogException("El catálogo devolvió un módulo diferente. Actualiza la lista.")
                mutable.update { it.copy(selected = module) }
                val page = gateway.releases(id)
                ensureActive()
                // applyReleases can throw on a mismatched page; that is caught by the handler
                // below like a network error.
                if (detailCurrent(generation, id)) applyReleases(page, replace = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!detailCurrent(generation, id)) return@launch
                detailBusy = false
                failure(error, "No se pudo cargar el módulo. Puedes volver a abrir su ficha.")
            } finally {
                if (detailCurrent(generation, id)) {
                    detailBusy = false
                    mutable.update { it.copy(phase = metadataPhase()) }
                }
            }
        }
    }

    /**
     * A detail result counts only while not closed, no newer open, back or search happened, and
     * the same module is still shown.
     */
    private fun detailCurrent(generation: Long, id: String): Boolean =
        !closed && detailGeneration == generation && detailId == id

    /**
     * A release qualifies only if marked available, lists the gateway's platform, and has an
     * sdkVersion equal to one of the two listed strings.
     */
    private fun compatible(release: CatalogModuleRelease): Boolean =
        release.available &&
            gateway.platform in release.platforms &&
            release.sdkVersion in setOf("0.1.0", "0.2.0")

    /**
     * The whole page is rejected if any release belongs to another module. Duplicate versions keep
     * the first. The chosen version is kept if still listed; otherwise the first compatible
     * release, then the first release, and null for an empty list.
     */
    private fun applyReleases(page: ModuleCatalogPage<CatalogModuleRelease>, replace: Boolean) {
        if (page.items.any { it.moduleId != detailId }) {
            throw ModuleCatalogException("La lista contiene versiones de otro módulo. Vuelve a abrir la ficha.")
        }
        detailBusy = false
        mutable.update {
            val releases = ((if (replace) emptyList() else it.releases) + page.items)
                .distinctBy(CatalogModuleRelease::version)
            val currentVersion =
                it.selectedVersion?.takeIf { version -> releases.any { release -> release.version == version } }
            it.copy(
                releases = releases,
                nextReleasesUrl = page.nextUrl?.takeIf { url -> url.isNotBlank() && url !in releasePages },
                selectedVersion = currentVersion ?: releases.firstOrNull(::compatible)?.version
                    ?: releases.firstOrNull()?.version,
                phase = metadataPhase(),
                message = null,
            )
        }
    }

    /**
     * Same guards as loadMore, applied to the release pages of the open module.
     */
    fun loadMoreReleases() {
        if (closed || detailBusy) return
        val id = detailId ?: return
        val next = mutable.value.nextReleasesUrl ?: return
        if (next in releasePages) {
            mutable.update { it.copy(nextReleasesUrl = null) }
            return
        }
        if (!canRequest()) return
        val generation = detailGeneration
        releasePages += next
        detailBusy = true
        mutable.update { it.copy(phase = metadataPhase(), message = null) }
        detailJob = scope.launch {
            try {
                val page = gateway.releases(id, next)
                ensureActive()
                if (detailCurrent(generation, id)) applyReleases(page, replace = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!detailCurrent(generation, id)) return@launch
                releasePages -= next
                detailBusy = false
                failure(error, "No se pudieron cargar más versiones. Puedes volver a intentarlo.")
            } finally {
                if (detailCurrent(generation, id)) {
                    detailBusy = false
                    mutable.update { it.copy(phase = metadataPhase()) }
                }
            }
        }
    }
    /**
     * Unknown versions are ignored. Choosing a version cancels any transfer and resets progress,
     * which also leaves a REVIEW_READY state.
     */
    fun selectVersion(version: String) {
        if (closed || mutable.value.releases.none { it.version == version }) return
        cancelTransfer()
        mutable.update { it.copy(selectedVersion = version, phase = ModuleCatalogPhase.IDLE, received = 0, total = 0, message = null) }
    }

    /**
     * Checks run in order: installer present, not closed, busy or awaiting review, retry window
     * passed, a module selected, the public-on-website rule, the selected release found, and
     * availability and compatibility.
     */
    fun download() {
        val packageInstaller = installer ?: return
        if (closed || downloadBusy || mutable.value.phase == ModuleCatalogPhase.REVIEW_READY) return
        if (!canRequest()) return
        val module = mutable.value.selected ?: return
        if (publicModulesOnWebsite && module.access == "public") {
            mutable.update { it.copy(message = "Descarga el módulo desde su ficha web.") }
            return
        }
        val selected = mutable.value.releases.firstOrNull { it.version == mutable.value.selectedVersion } ?: return
        if (!module.available || !compatible(selected)) {
            mutable.update { it.copy(message = "Esta versión no está disponible para esta aplicación o plataforma.") }
            return
        }
        // Captured so that open, back, search or close, which all bump detailGeneration, also
        // invalidate this download.
        val details = detailGeneration
        downloadGeneration++
        val generation = downloadGeneration
        downloadBusy = true
        // total starts from the listed size and is replaced by the installer's own progress
        // values.
        mutable.update { it.copy(phase = ModuleCatalogPhase.DOWNLOADING, received = 0, total = selected.sizeBytes, message = null) }
        downloadJob = scope.launch {
            try {
                val release = gateway.release(module.id, selected.version)
                ensureActive()
                if (!downloadCurrent(generation, details)) return@launch
                // The freshly fetched release must match the listed one on every field shown, so
                // the package downloaded is the one the user chose; platforms and capabilities are
                // compared as sets, ignoring order and duplicates.
                if (!compatible(release) || release.moduleId != selected.moduleId ||
                    release.version != selected.version ||
                    release.authorFingerprint != selected.authorFingerprint ||
                    release.sha256 != selected.sha256 ||
                    release.sizeBytes != selected.sizeBytes ||
                    release.sdkVersion != selected.sdkVersion ||
                    release.downloadUrl != selected.downloadUrl ||
                    release.platforms.toSet() != selected.platforms.toSet() ||
                    release.capabilities.toSet() != selected.capabilities.toSet() ||
                    release.downloadAuth != selected.downloadAuth ||
                    release.sessionRevision != selected.sessionRevision
                ) {
                    throw ModuleCatalogException("La versión ha cambiado o se ha retirado. Vuelve a abrir la ficha antes de descargar.")
                }
                // check runs before prepare, and downloadCurrent is re-checked after each
                // suspending step.
                packageInstaller.check(release)
                ensureActive()
                if (!downloadCurrent(generation, details)) return@launch
                packageInstaller.prepare(release) { progress ->
                    scope.launch {
                        if (!downloadCurrent(generation, details)) return@launch
                        mutable.update {
                            it.copy(
                                phase = if (progress.verifying) ModuleCatalogPhase.VERIFYING else ModuleCatalogPhase.DOWNLOADING,
                                received = progress.received,
                                total = progress.total,
                                message = null,
                            )
                        }
                    }
                }
                ensureActive()
                if (!downloadCurrent(generation, details)) return@launch
                downloadBusy = false
                // received is set to the full size, since the last progress report may not have
                // reached it.
                mutable.update { it.copy(phase = ModuleCatalogPhase.REVIEW_READY, received = release.sizeBytes, message = "Revisa los permisos para instalar el módulo.") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!downloadCurrent(generation, details)) return@launch
                downloadBusy = false
                // Setting IDLE first lets failure's metadataPhase fall back to IDLE or LOADING,
                // because downloadBusy is already false.
                mutable.update { it.copy(phase = ModuleCatalogPhase.IDLE) }
                failure(error, "No se pudo descargar o verificar el módulo. Puedes volver a intentarlo.")
            } finally {
                if (downloadCurrent(generation, details)) {
                    downloadBusy = false
                    // Only a phase left at DOWNLOADING or VERIFYING is reset, so REVIEW_READY from
                    // a successful run survives.
                    if (mutable.value.phase in setOf(ModuleCatalogPhase.DOWNLOADING, ModuleCatalogPhase.VERIFYING)) {
                        mutable.update { it.copy(phase = metadataPhase()) }
                    }
                }
            }
        }
    }

    /**
     * A download counts only while not closed and neither a newer download nor a detail change
     * happened since it started.
     */
    internal fun downloadCurrent(generation: Long, detail: Long): Boolean =
        !closed && downloadGeneration == generation && detailGeneration == detail

    /**
     * Does nothing when no download runs, so a REVIEW_READY state is not cleared here.
     */
    fun cancelDownload() {
        if (!downloadBusy) return
        cancelTransfer()
        mutable.update { it.copy(phase = ModuleCatalogPhase.IDLE, received = 0, total = 0, message = "Descarga cancelada.") }
    }

    /**
     * Clears only the detail view; the list job keeps running, and the phase shows LOADING if it
     * is still busy.
     */
    fun back() {
        detailGeneration++
        detailJob?.cancel()
        cancelTransfer()
        detailBusy = false
        detailId = null
        releasePages.clear()
        mutable.update {
            it.copy(
                selected = null,
                releases = emptyList(),
                nextReleasesUrl = null,
                selectedVersion = null,
                phase = if (listBusy) ModuleCatalogPhase.LOADING else ModuleCatalogPhase.IDLE,
                received = 0,
                total = 0,
                message = null,
            )
        }
    }

    /**
     * closed makes every generation guard fail. Items, query and thumbnails stay in the state; a
     * later search or open reopens the screen.
     */
    fun close() {
        closed = true
        listGeneration++
        detailGeneration++
        listJob?.cancel()
        detailJob?.cancel()
        thumbnailJob?.cancel()
        cancelTransfer()
        listBusy = false
        detailBusy = false
        detailId = null
        mutable.update {
            it.copy(
                selected = null,
                releases = emptyList(),
                nextReleasesUrl = null,
                selectedVersion = null,
                phase = ModuleCatalogPhase.IDLE,
                received = 0,
                total = 0,
                message = null,
            )
        }
    }
}

/**
 * The start mark is taken when catalogClock is called, so returned milliseconds count up from
 * about zero.
 */
internal fun catalogClock(): () -> Long = TimeSource.Monotonic.markNow().let { start -> { start.elapsedNow().inWholeMilliseconds } }
