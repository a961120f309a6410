/*
 * Tracks which installed, non-essential modules have newer releases in a catalog reached through
 * the gateway, and publishes the result as a StateFlow. Checks run when the installed list or
 * session revision changes, when the app returns to the foreground, on a periodic tick after a
 * session refresh, or on a manual request. Each check queries modules one by one in a launched job
 * that captures a generation number. Bumping that number, or changing inputs, makes the job stop
 * writing results. A 429 response blocks further checks until a deadline and shows a countdown,
 * and dismissed notices are remembered per account revision.
 */
package com.pelririo.nelkano.application

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

class ModuleUpdatesOwner(
    private val gateway: ModuleCatalogGateway,
    private val installed: StateFlow<List<ModuleUpdateInstalled>>,
    private val scope: CoroutineScope,
    private val now: () -> Long = moduleUpdatesClock(),
    private val checkIntervalMillis: Long = 6L * 60L * 60L * 1_000L,
) {
    private val mutable = MutableStateFlow(ModuleUpdatesState())

    val state: StateFlow<ModuleUpdatesState> = mutable.asStateFlow()

    private var job: Job? = null
    private var refreshJob: Job? = null
    /**
     * Raised on input change, on going to the background and on each check start; a job writes
     * results only while it still matches the value it captured.
     */
    private var generation = 0L
    private var identities = identities()
    private var accountRevision = gateway.sessionRevision.value
    /**
     * Deadline in now() milliseconds before which check() refuses to query; 0 never blocks because
     * now() starts at 0.
     */
    private var blockedUntil = 0L
    private var foreground = true
    /**
     * Long.MIN_VALUE makes the next automatic check due immediately.
     */
    private var nextAutomaticCheck = Long.MIN_VALUE
    private val dismissed = mutableSetOf<String>()

    init {
        require(checkIntervalMillis > 0L)
        scope.launch {
            // combine emits once both flows have values and again whenever either changes, so a
            // check also runs at startup.
            combine(installed, gateway.sessionRevision) { _, _ -> }.collect {
                synchronizeInputs()
                if (foreground) check()
            }
        }
        scope.launch {
            while (isActive) {
                // With the default interval this ticks every 60 s; check() still skips catalog
                // queries until nextAutomaticCheck unless inputs changed.
                delay(minOf(60_000L, checkIntervalMillis))
                if (foreground && identities().isNotEmpty() && refreshJob?.isActive != true) {
                    refreshJob = scope.launch {
                        try {
                            gateway.refreshSession()
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (_: Exception) {
                            // Refresh failures are ignored; the check below still runs.
                        }
                        if (foreground) check()
                    }
                }
            }
        }
    }

    /**
     * distinctBy keeps the first entry per id, and sorting by id lets list equality ignore input
     * order.
     */
    private fun identities() =
        installed.value.filterNot { it.essential }.distinctBy { it.id }.sortedBy { it.id }

    /**
     * Does nothing when revision and identities are unchanged. Otherwise it invalidates the
     * running job and makes the next automatic check due at once. An account change also drops all
     * updates, dismissals and the session cache. Otherwise it keeps only updates whose id, author
     * and installed version still match, so an update recorded against 1.0.0 disappears once 1.1.0
     * is installed.
     */
    private fun synchronizeInputs() {
        val current = identities()
        val revision = gateway.sessionRevision.value
        if (revision == accountRevision && current == identities) return
        generation++
        job?.cancel()
        job = null
        val accountChanged = revision != accountRevision
        identities = current
        accountRevision = revision
        nextAutomaticCheck = Long.MIN_VALUE
        if (accountChanged) {
            dismissed.clear()
            gateway.clearSessionCache()
        }
        val updates = if (accountChanged) emptyList() else mutable.value.updates.filter { update ->
            current.any {
                it.id == update.module.id &&
                    it.author == update.module.authorFingerprint &&
                    it.version == update.installedVersion
            }
        }
        mutable.value = ModuleUpdatesState(updates, notice = hasNotice(updates))
    }

    /**
     * A job's snapshot is still valid only if generation, session revision and installed
     * identities all equal what it started with.
     */
    private fun current(expected: Long, revision: Long, snapshot: List<ModuleUpdateInstalled>) =
        generation == expected &&
            gateway.sessionRevision.value == revision &&
            identities() == snapshot

    /**
     * Includes the account revision, release version and sha256, so a dismissal hides only that
     * exact release for that account.
     */
    private fun noticeKey(update: ModuleAvailableUpdate) =
        "$accountRevision:${update.module.id}:${update.module.authorFingerprint}:${update.release.version}:${update.release.sha256}"

    private fun hasNotice(updates: List<ModuleAvailableUpdate>) =
        updates.any { noticeKey(it) !in dismissed }

    fun dismiss() {
        // Synchronizes first so the keys use the current account revision and drop updates that no
        // longer apply.
        synchronizeInputs()
        mutable.value.updates.forEach { dismissed += noticeKey(it) }
        mutable.update { it.copy(notice = false) }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            check()
        } else {
            // A check cut off mid-run is made due again, so returning to the foreground retries at
            // once instead of waiting a full interval.
            if (job?.isActive == true) nextAutomaticCheck = Long.MIN_VALUE
            generation++
            job?.cancel()
            job = null
            refreshJob?.cancel()
            refreshJob = null
            mutable.update { it.copy(checking = false) }
        }
    }

    fun check(manual: Boolean = false) {
        synchronizeInputs()
        if (!foreground && !manual) return
        if (job?.isActive == true) return
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1,
        // and 0 or less gives 0.
        val wait = ((blockedUntil - now() + 999L) / 1_000L).coerceAtLeast(0L)
        if (wait > 0L) {
            if (manual) mutable.update { it.copy(message = "Espera antes de volver a comprobar las actualizaciones.", retryAfterSeconds = wait) }
            return
        }
        // Manual checks skip the schedule but not the foreground gate bypass alone; they still
        // respect the rate-limit block above.
        if (!manual && now() < nextAutomaticCheck) return
        val identities = identities
        val accountRevision = accountRevision
        val expected = ++generation
        // Scheduled before launching, so a failed run still waits the full interval.
        nextAutomaticCheck = now() + checkIntervalMillis
        if (identities.isEmpty()) {
            // Replaces the whole state, clearing any earlier updates; only a manual check shows a
            // message.
            mutable.value = ModuleUpdatesState(message = if (manual) "No hay módulos opcionales instalados." else null)
            return
        }
        mutable.update { it.copy(checking = true, message = null, retryAfterSeconds = null) }
        job = scope.launch {
            var next = mutableMapOf<String, ModuleAvailableUpdate>()
            var failed = false
            var retryAfterSeconds = 0L
            for (item in identities) {
                // Checked before and after each call so results from a superseded job are never
                // written.
                if (!current(expected, accountRevision, identities)) return@launch
                try {
                    val module = gateway.module(item.id)
                    if (!current(expected, accountRevision, identities)) return@launch
                    // Unavailable modules are skipped without counting as a failure.
                    if (!module.available) continue
                    // An author mismatch in the catalog counts as a failure and produces no offer.
                    if (module.authorFingerprint != item.author) {
                        failed = true
                        continue
                    }
                    // Offers the latest release when it is newer than the installed version and is
                    // signed by the installed author.
                    module.latestRelease?.takeIf {
                        it.version.isNotBlank() &&
                            moduleVersionIsNewer(it.version, item.version) &&
                            it.authorFingerprint == item.author
                    } ?: continue
                    next[item.id] = ModuleAvailableUpdate(module, item.version)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: ModuleCatalogException) {
                    if (!current(expected, accountRevision, identities)) return@launch
                    failed = true
                    if (exception.statusCode == 429) {
                        // Without a Retry-After value it waits 60 s; across modules the longest
                        // wait wins.
                        retryAfterSeconds = maxOf(retryAfterSeconds, exception.retryAfterSeconds ?: 60L)
                    }
                } catch (_: Exception) {
                    if (!current(expected, accountRevision, identities)) return@launch
                    failed = true
                }
            }
            if (!current(expected, accountRevision, identities)) return@launch
            val updates = next.values.sortedBy { it.module.id }
            mutable.value = ModuleUpdatesState(
                updates = updates,
                notice = hasNotice(updates),
                message = when {
                    failed -> "No se pudieron comprobar todas las actualizaciones."
                    updates.isEmpty() -> "No hay actualizaciones verificadas."
                    else -> null
                },
            )
            if (retryAfterSeconds > 0L) {
                blockedUntil = now() + retryAfterSeconds * 1_000L
                while (true) {
                    val remaining = ((blockedUntil - now() + 999L) / 1_000L).coerceAtLeast(0L)
                    if (remaining <= 0L || !current(expected, accountRevision, identities)) break
                    mutable.update { it.copy(retryAfterSeconds = remaining) }
                    // Sleep until the displayed number of seconds drops by one.
                    delay(blockedUntil - now() - (remaining - 1L) * 1_000L)
                }
                // Clears the countdown only if this job's results are still the ones shown.
                if (current(expected, accountRevision, identities)) mutable.update { it.copy(retryAfterSeconds = null) }
            }
        }
    }
}

/**
 * Milliseconds elapsed since the clock was created, taken from a monotonic source so wall-clock
 * changes do not affect deadlines.
 */
internal fun moduleUpdatesClock(): () -> Long = TimeSource.Monotonic.markNow().let { mark ->
    { mark.elapsedNow().inWholeMilliseconds }
}

/** True only when both versions are three numeric parts and the candidate is strictly greater. */
fun moduleVersionIsNewer(candidate: String, current: String): Boolean {
    val (candidateParts, currentParts) = candidate.split('.') to current.split('.')
    // Rejects anything but three non-empty digit parts, such as "1.2" or "1.2.3-beta".
    if (candidateParts.size != 3 || currentParts.size != 3 ||
        (candidateParts + currentParts).any { part -> part.isEmpty() || part.any { it !in '0'..'9' } }) return false
    return candidateParts.zip(currentParts).map { (left, right) ->
        val a = left.trimStart('0').ifEmpty { "0" }; val b = right.trimStart('0').ifEmpty { "0" }
        // Compares by length, then lexically, which orders digit strings numerically without
        // overflow; for example, "10" beats "9" because it is longer.
        if (a.length != b.length) a.length.compareTo(b.length) else a.compareTo(b)
    }.firstOrNull { it != 0 }?.let { it > 0 } ?: false
}
