package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val HOUR_MILLIS = 3_600_000L

/**
 * Keeps the per-system usage ledger.
 *
 * A playback session counts once, in the hour it starts playing. Listening time accrues on
 * the elapsed clock only while the app is in the foreground and playback is playing.
 * Nothing is counted unless consent has been given.
 *
 * The aggregate is persisted on every mutation, and each session and span of listening
 * time is also reported as hourly samples.
 */
internal class UsageStatistics(
    initial: UsageStatisticsState,
    private val elapsedMillis: () -> Long,
    private val wallMillis: () -> Long = { 0L },
    private val sendSample: (UsageSample) -> Unit = {},
    private val onConsentChanged: (Boolean) -> Unit = {},
    private val retryDelivery: () -> Unit = {},
    private val persist: (UsageStatisticsState) -> Unit
) {
    private val mutableState = MutableStateFlow(initial)
    val state: StateFlow<UsageStatisticsState> = mutableState.asStateFlow()

    private var playback: UsagePlayback? = null
    private var foreground = false
    private var counted = false
    private var interval: Interval? = null

    fun observe(playback: UsagePlayback?) {
        // Timing stops before playback is replaced because recordInterval reads the system id from
        // the current playback, so the time goes to the old session's system.
        if (this.playback?.session != playback?.session) {
            stopTiming()
            counted = false
        }
        this.playback = playback
        refresh()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        refresh()
        // Coming to the foreground also retries delivery.
        if (value) retryDelivery()
    }

    /**
     * Records the listening time so far while playback continues, then restarts the
     * measured interval from now so the same time is not recorded twice.
     */
    fun checkpoint() {
        if (!foreground || state.value.allowed != true) return
        val running = interval
        if (running != null) {
            val now = elapsedMillis()
            recordInterval(running, now)
            // The next wall start moves forward by the elapsed delta instead of rereading the wall
            // clock. This keeps wall-clock jumps out of the hour split. For example, wall 1000
            // plus 5000 ms elapsed gives 6000.
            interval = Interval(now, running.wallMillis + (now - running.elapsedMillis).coerceAtLeast(0))
        }
        retryDelivery()
    }

    fun choose(allowed: Boolean) {
        if (state.value.allowed == allowed) return
        // The running interval is dropped without being recorded.
        interval = null
        // Resetting counted means that when consent is given again, the playing session is counted
        // once more.
        counted = false
        // Refusing consent drops all stored totals; granting keeps them.
        publish(UsageStatisticsState(allowed, if (allowed) state.value.systems else emptyMap()))
        onConsentChanged(allowed)
        refresh()
    }

    private fun refresh() {
        val active =
            playback?.takeIf { foreground && it.playing }
                ?: run {
                    stopTiming()
                    return
                }
        // Nothing is counted or timed unless consent has been given.
        if (state.value.allowed != true) {
            stopTiming()
            return
        }

        if (!counted) {
            val id = active.systemId
            update(id) { it.copy(sessions = it.sessions + 1) }
            counted = true
            // The session is reported in the hour it starts.
            sendSample(UsageSample(id, hourStart(wallMillis()) / 1000, sessions = 1, activeMillis = 0))
        }
        // An existing interval is kept, so repeated refreshes while playing do not restart it.
        if (interval == null) {
            interval = Interval(elapsedMillis(), wallMillis())
        }
    }

    private fun stopTiming() {
        val running = interval ?: return
        interval = null
        recordInterval(running, elapsedMillis())
    }

    private fun recordInterval(running: Interval, now: Long) {
        val id = playback?.systemId ?: return
        // A clock reading behind the start counts as zero and records nothing.
        val millis = (now - running.elapsedMillis).coerceAtLeast(0)
        if (millis == 0L) return
        update(id) { it.copy(activeMillis = it.activeMillis + millis) }

        // Split the span at hour boundaries so each sample falls within a single hour.
        var cursor = running.wallMillis
        val end = cursor + millis
        // For example, a 90 s span starting 30 s before an hour boundary gives a 30 s sample for
        // that hour and a 60 s sample for the next.
        while (cursor < end) {
            val hour = hourStart(cursor)
            val chunkEnd = minOf<Long>(end, hour + HOUR_MILLIS)
            // Sample times are the hour start in seconds.
            sendSample(UsageSample(id, hour / 1000, sessions = 0, activeMillis = chunkEnd - cursor))
            cursor = chunkEnd
        }
    }

    // Floors to the hour, for example 7_250_000 becomes 7_200_000.
    private fun hourStart(wallMillis: Long): Long =
        (wallMillis / HOUR_MILLIS) * HOUR_MILLIS

    private fun update(systemId: String, transform: (SystemUsage) -> SystemUsage) {
        val current = state.value
        publish(
            current.copy(
                systems = current.systems + (systemId to transform(current.systems[systemId] ?: SystemUsage()))
            )
        )
    }

    private fun publish(value: UsageStatisticsState) {
        // Persisted before the new state is published.
        persist(value)
        mutableState.value = value
    }

    private data class Interval(val elapsedMillis: Long, val wallMillis: Long)
}
