/*
 * Keeps a bounded history of emulator save states for one session owner and drives a core through
 * a CoreTimelinePort to rewind, step, record and replay input. A caller must claim the timeline
 * first, which validates an initial state and resets every session field. After that, advance,
 * rewind, step, seek and replay move position and add snapshots through append, which trims the
 * history by snapshot count and total bytes. Inputs are logged by record only while a recording is
 * writing, and at most two recordings are kept. Most failure paths put the core back on an earlier
 * snapshot through rollback.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineRecordedFrame
import com.pelririo.nelkano.domain.TimelineRecording
import com.pelririo.nelkano.domain.TimelineSnapshot
import com.pelririo.nelkano.domain.TimelineStatus
import com.pelririo.nelkano.domain.VideoFrame
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext


/**
 * Holds all state in plain mutable fields with no locking.
 */
internal class SessionTimeline {
    /**
     * A snapshot tagged with the frame it was captured at; append keeps these in strictly
     * increasing frame order.
     */
    private data class Point(val frame: Long, val state: TimelineSnapshot)
    /**
     * first is the frame of the initial state, frames holds inputs for first + 1 onward, and bytes
     * is a size estimate that includes the initial state and is capped at 8 MiB.
     */
    private data class Record(
        val id: String,
        val format: String,
        val rom: String,
        val first: Long,
        val initial: ByteArray,
        val frames: MutableList<TimelineRecordedFrame>,
        var bytes: Long,
        var writing: Boolean = true,
    )
    /**
     * next indexes the next recorded input to feed, and end is the last frame to replay,
     * inclusive.
     */
    private data class Playback(val record: Record, var next: Int, val end: Long)

    var owner: String? = null
        private set
    var reference: SessionReference? = null
        private set
    private val history = ArrayDeque<Point>()
    private var position = 0L
    private var historyLimit = 1200
    private var byteLimit = 32L * 1_048_576L
    private var bytes = 0L
    private var format = ""
    private var rom = ""
    /**
     * Stays 0 until claim, so capture and importRecording reject every state before a claim
     * because 1..0 is empty.
     */
    private var maxStateBytes = 0
    /**
     * Number of extra speculative frames advance runs, 0 to 2.
     */
    private var ahead = 0
    /**
     * When true, advance steps back one snapshot instead of forward.
     */
    private var backwards = false
    /**
     * Last error code, exposed through status and cleared by clear and seek.
     */
    private var failure: String? = null
    /**
     * Insertion order decides which finished recording is evicted first.
     */
    private val records = linkedMapOf<String, Record>()
    private var recordingId: String? = null
    private var playback: Playback? = null

    fun active(ref: SessionReference): Boolean = owner != null && reference == ref
    fun clear() {
        // The limits, format, rom and maxStateBytes survive this reset; claim overwrites the last
        // three.
        owner = null; reference = null; history.clear(); bytes = 0; records.clear(); recordingId = null; playback = null; ahead = 0; backwards = false; failure = null; position = 0
    }

    /**
     * The first and last history frames fall back to position when the history is empty, and the
     * recording flag is true only while the current recording is still writing.
     */
    fun status(): TimelineStatus = TimelineStatus(
        owner != null,
        position,
        history.firstOrNull()?.frame ?: position,
        history.lastOrNull()?.frame ?: position,
        history.size,
        bytes,
        ahead,
        backwards,
        recordingId?.let { records[it]?.writing == true } == true,
        playback != null,
        failure,
    )

    /**
     * A different identity is refused, and the same identity with the same reference is a no-op.
     * Capabilities and the initial state are checked before clear, so a failed claim leaves the
     * previous session untouched.
     */
    suspend fun claim(ref: SessionReference, identity: String, frame: Long, romSha256: String, port: CoreTimelinePort) {
        if (owner != null && owner != identity) throw IllegalStateException("timeline-in-use")
        if (active(ref)) return
        val capabilities = port.capabilities()
        check(capabilities.supported && capabilities.maxStateBytes in 1..8_388_608 && capabilities.coreFormat.isNotBlank()) { "timeline-unavailable" }
        val initial = port.capture()
        require(initial.bytes.size in 1..capabilities.maxStateBytes && initial.sha256.matches(Regex("[a-f0-9]{64}"))) { "timeline-state-invalid" }
        port.validate(initial.bytes)
        clear()
        owner = identity
        reference = ref
        position = frame
        format = capabilities.coreFormat
        rom = romSha256
        maxStateBytes = capabilities.maxStateBytes
        append(Point(frame, initial))
    }

    /**
     * Entries at or after the new frame are dropped first: with frames 10, 11 and 12 stored,
     * appending 11 removes 11 and 12 and then adds the new 11. The oldest entries are then trimmed
     * until both limits hold.
     */
    private fun append(point: Point) {
        while (history.isNotEmpty() && history.last().frame >= point.frame) bytes -= history.removeLast().state.bytes.size.toLong()
        history.addLast(point)
        bytes += point.state.bytes.size
        while (history.size > historyLimit || bytes > byteLimit) bytes -= history.removeFirst().state.bytes.size.toLong()
    }

    /**
     * Rejects empty or oversized states and any digest that is not 64 lowercase hex characters.
     */
    private suspend fun capture(port: CoreTimelinePort): TimelineSnapshot {
        val state = port.capture()
        require(state.bytes.size in 1..maxStateBytes && state.sha256.matches(Regex("[a-f0-9]{64}"))) { "timeline-state-invalid" }
        return state
    }

    /**
     * Ranges are checked before anything is assigned. The quota needs room for two maximum-size
     * states: with maxStateBytes at 8 MiB, memory must be at least 16 MiB.
     */
    suspend fun configure(port: CoreTimelinePort, frames: Int?, memory: Long?, runahead: Int?, rewinding: Boolean?) {
        frames?.let { require(it in 2..3600) }
        memory?.let { require(it in (64L * 1024L)..(64L * 1_048_576L)) }
        runahead?.let { require(it in 0..2) }
        val nextMemory = memory ?: byteLimit
        require(maxStateBytes.toLong() * 2L <= nextMemory) { "timeline-history-quota" }
        frames?.let { historyLimit = it }
        memory?.let { byteLimit = it }
        runahead?.let { ahead = it }
        rewinding?.let { backwards = it }
        // Turning rewind on cancels any replay.
        if (backwards) playback = null
        while (history.size > historyLimit || bytes > byteLimit) bytes -= history.removeFirst().state.bytes.size.toLong()
        // Re-trims under the new limits and captures the current state if the history ends up
        // empty.
        if (history.isEmpty()) append(Point(position, capture(port)))
    }

    // Drops audio and movie data from a frame that is shown again.
    private fun muted(frame: VideoFrame) = frame.copy(beep = false, pcm = ByteArray(0), sounds = emptyList(), movie = null)

    /**
     * Runs under NonCancellable so a cancelled coroutine still finishes restoring; success is
     * judged by the digest alone.
     */
    private suspend fun rollback(port: CoreTimelinePort, state: TimelineSnapshot) = withContext(NonCancellable) {
        port.validate(state.bytes)
        port.restore(state.bytes)
        check(port.capture().sha256 == state.sha256) { "timeline-state-diverged" }
    }

    suspend fun rewind(port: CoreTimelinePort, count: Int): VideoFrame {
        require(count in 1..3600)
        // Picks the newest snapshot at least count frames back, else the oldest. At position 100
        // with snapshots 90 to 100, a count of 5 gives 95 and a count of 50 falls back to 90.
        // Later snapshots stay until the next append replaces them.
        val target = history.lastOrNull { it.frame <= position - count } ?: history.firstOrNull() ?: throw IllegalStateException("timeline-history-empty")
        // Rejects a fallback snapshot that lies after the current position.
        check(target.frame <= position) { "timeline-history-empty" }
        restoreChecked(port, target.state)
        position = target.frame
        playback = null
        return muted(port.picture())
    }

    /**
     * The current state is captured before restoring, so a failed restore or a digest mismatch
     * returns the core to where it was.
     */
    private suspend fun restoreChecked(port: CoreTimelinePort, state: TimelineSnapshot) {
        port.validate(state.bytes)
        val previous = capture(port)
        try {
            port.restore(state.bytes)
            check(capture(port).sha256 == state.sha256) { "timeline-state-diverged" }
        } catch (cause: Throwable) {
            rollback(port, previous)
            throw cause
        }
    }

    suspend fun advance(port: CoreTimelinePort, input: TimelineInput): TimelineFrame {
        if (backwards) {
            val floor = history.firstOrNull()?.frame ?: position
            // Steps back one snapshot while above the oldest; at the floor it shows the current
            // picture without moving.
            return if (position > floor) TimelineFrame(rewind(port, 1), position)
            else TimelineFrame(muted(port.picture()), position)
        }
        val replay = playback
        val replayInput = replay?.record?.frames?.getOrNull(replay.next)
        // A replay that is out of inputs or past its end stops here without advancing and reports
        // finished.
        if (replay != null && (replayInput == null || replayInput.frame > replay.end)) {
            playback = null
            return TimelineFrame(muted(port.picture()), position, true)
        }
        // During replay the recorded input replaces the caller's input.
        val forward = replayInput?.input ?: input
        // A pre-step state is kept only when replaying, so a digest mismatch can be undone.
        val before = replayInput?.let { capture(port) }
        val frame = port.advance(forward)
        val state = capture(port)
        // Replay takes its frame number from the recording; live play adds one to position.
        val nextFrame = replayInput?.frame ?: position + 1
        val expected = replayInput?.stateSha256
        if (expected != null && expected != state.sha256) {
            rollback(port, checkNotNull(before))
            failure = "timeline-replay-diverged"
            playback = null
            return TimelineFrame(muted(port.picture()), position, true)
        }
        position = nextFrame
        append(Point(position, state))
        // Replayed frames are not recorded again.
        if (replay != null) replay.next++ else record(forward, state.sha256)
        val finished = replay != null && (position >= replay.end || replay.next >= replay.record.frames.size)
        if (finished) playback = null
        // Runahead is skipped while replaying and when it is off.
        if (ahead == 0 || replay != null) return TimelineFrame(frame, position, finished)
        // Run ahead speculatively, then restore the committed state.
        var speculative = frame
        try {
            repeat(ahead) {
                currentCoroutineContext().ensureActive()
                speculative = port.advance(forward)
            }
        } catch (cause: Throwable) {
            rollback(port, state)
            throw cause
        }
        rollback(port, state)
        // Shows the last speculative picture but keeps the committed frame's sound, movie and
        // timing, so audio is not doubled or shifted.
        return TimelineFrame(
            speculative.copy(
                beep = frame.beep,
                pcm = frame.pcm,
                sounds = frame.sounds,
                movie = frame.movie,
                frameDurationNanos = frame.frameDurationNanos,
                emulatedNanos = frame.emulatedNanos,
            ),
            position,
            finished,
        )
    }

    /**
     * Size estimate for one input: 128 bytes plus 4 per key, and per module entry 2 per id
     * character, 4 per key and 32. Three keys and one physical key with no modules cost 128 + 12 +
     * 4 = 144.
     */
    private fun cost(input: TimelineInput): Long = 128L + input.keys.size * 4L + input.physicalKeys.size * 4L +
        input.moduleKeys.entries.sumOf { (id, keys) -> id.length * 2L + keys.size * 4L + 32L }

    private fun record(input: TimelineInput, digest: String) {
        val id = recordingId ?: return
        val record = records[id] ?: return
        if (!record.writing) return
        // Position at or before the recording's start, for example after rewinding, ends the
        // recording with a failure.
        if (position <= record.first) {
            record.writing = false
            recordingId = null
            failure = "timeline-recording-before-start"
            return
        }
        // Drops inputs at or after position, so input entered after a rewind replaces the old
        // tail.
        while (record.frames.lastOrNull()?.frame?.let { it >= position } == true) {
            record.bytes -= cost(record.frames.removeLast().input)
        }
        val next = cost(input)
        // Caps a recording at 36,000 inputs or 8 MiB including the initial state.
        if (record.frames.size >= 36_000 || record.bytes + next > 8_388_608L) {
            record.writing = false
            recordingId = null
            failure = "timeline-recording-limit"
            return
        }
        record.frames += TimelineRecordedFrame(position, input, digest)
        record.bytes += next
    }

    suspend fun startRecording(port: CoreTimelinePort, id: String): TimelineRecording {
        if (recordingId != null) throw IllegalStateException("timeline-already-recording")
        if (playback != null) throw IllegalStateException("timeline-replaying")
        // With two recordings stored, the oldest finished one is evicted; if both are still
        // writing the call fails.
        if (records.size >= 2) {
            val discard = records.entries.firstOrNull { !it.value.writing }?.key ?: throw IllegalStateException("timeline-recording-limit")
            records.remove(discard)
        }
        val state = capture(port)
        val record = Record(id, format, rom, position, state.bytes, mutableListOf(), state.bytes.size.toLong())
        records[id] = record
        recordingId = id
        return recording(id)
    }

    fun stopRecording(): TimelineRecording {
        // With no recording active the lookup key is null and nothing matches, so this throws.
        val record = records[recordingId] ?: throw IllegalStateException("timeline-not-recording")
        record.writing = false
        recordingId = null
        return recording(record.id)
    }

    fun recording(id: String? = null): TimelineRecording {
        // Without an id this uses the active recording, else the most recently inserted one; the
        // frame list is copied.
        val record = records[id ?: recordingId ?: records.keys.lastOrNull()] ?: throw IllegalStateException("timeline-recording-unavailable")
        return TimelineRecording(record.id, record.format, record.rom, record.first, record.initial, record.frames.toList(), record.writing)
    }

    suspend fun importRecording(port: CoreTimelinePort, value: TimelineRecording) {
        // Only recordings for the claimed core format and ROM digest are accepted.
        require(value.coreFormat == format && value.romSha256 == rom) { "timeline-recording-incompatible" }
        require(value.initialState.size in 1..maxStateBytes && value.inputs.size <= 36_000)
        port.validate(value.initialState)
        // Inputs must be consecutive from firstFrame + 1: a firstFrame of 50 requires frames 51,
        // 52 and so on.
        var expected = value.firstFrame + 1
        var cost = value.initialState.size.toLong()
        val capabilities = port.capabilities()
        value.inputs.forEach { entry ->
            require(entry.frame == expected++ && entry.input.keys.distinct().size == entry.input.keys.size)
            require(entry.input.keys.all(capabilities.inputCodes::contains))
            require(capabilities.touch || entry.input.touch == null)
            require(entry.stateSha256 == null || entry.stateSha256.matches(Regex("[a-f0-9]{64}")))
            // Uses the same estimate as record, so the 8 MiB cap matches a live recording.
            cost += cost(entry.input)
        }
        require(cost <= 8_388_608L) { "timeline-recording-limit" }
        if (records.size >= 2) {
            val discard = records.entries.firstOrNull { !it.value.writing }?.key ?: throw IllegalStateException("timeline-recording-limit")
            records.remove(discard)
        }
        // Stored as already finished, so it can be evicted or replayed at once.
        records[value.id] = Record(value.id, value.coreFormat, value.romSha256, value.firstFrame, value.initialState.copyOf(), value.inputs.toMutableList(), cost, false)
    }

    suspend fun seek(port: CoreTimelinePort, id: String?, frame: Long, granted: () -> Boolean = { true }): VideoFrame {
        // Restores the recording's initial state and re-runs inputs up to frame, checking each
        // stored digest. granted is polled before every input and once more at the end.
        val record = records[id ?: recordingId ?: records.keys.lastOrNull()] ?: throw IllegalStateException("timeline-recording-unavailable")
        val end = record.frames.lastOrNull()?.frame ?: record.first
        // A frame equal to first replays no input.
        require(frame in record.first..end)
        val original = capture(port)
        try {
            port.validate(record.initial)
            port.restore(record.initial)
            record.frames.takeWhile { it.frame <= frame }.forEach {
                currentCoroutineContext().ensureActive()
                if (!granted()) throw IllegalStateException("module-revoked")
                port.advance(it.input)
                if (it.stateSha256 != null) check(capture(port).sha256 == it.stateSha256) { "timeline-replay-diverged" }
            }
            if (!granted()) throw IllegalStateException("module-revoked")
            val result = capture(port)
            position = frame
            // On success the history restarts from a single snapshot at the target frame.
            history.clear()
            bytes = 0
            append(Point(position, result))
            playback = null
            backwards = false
            failure = null
            return muted(port.picture())
        } catch (cause: Throwable) {
            // Any failure, including revocation or divergence, returns the core to the state
            // before the seek.
            rollback(port, original)
            throw cause
        }
    }

    suspend fun replay(port: CoreTimelinePort, id: String, from: Long?, to: Long?, granted: () -> Boolean): VideoFrame {
        val record = records[id] ?: throw IllegalStateException("timeline-recording-unavailable")
        // A recording that is still writing cannot be replayed.
        if (record.writing) throw IllegalArgumentException("timeline-still-recording")
        val start = from ?: record.first
        val end = to ?: (record.frames.lastOrNull()?.frame ?: record.first)
        require(end >= start && end <= (record.frames.lastOrNull()?.frame ?: record.first))
        val frame = seek(port, id, start, granted)
        // Runahead stays off after a replay, and playback then stops before the speculative branch
        // in advance.
        ahead = 0
        // The first input after start is fed next. With inputs for frames 11 to 20 and a start of
        // 15, next is index 5 (frame 16). If start is the last frame, next equals the size and the
        // first advance ends playback.
        playback = Playback(record, record.frames.indexOfFirst { it.frame > start }.let { if (it < 0) record.frames.size else it }, end)
        return frame
    }

    suspend fun step(port: CoreTimelinePort, inputs: List<TimelineInput>, commit: Boolean, granted: () -> Boolean): VideoFrame {
        // Each committed input holds a snapshot, so inputs × maxStateBytes must stay within 64
        // MiB: a 1 MiB state allows at most 64 inputs.
        require(inputs.size in 1..120 && inputs.size.toLong() * maxStateBytes <= 67_108_864L)
        val original = capture(port)
        val committed = mutableListOf<Pair<TimelineInput, TimelineSnapshot>>()
        var result: VideoFrame? = null
        val frame: VideoFrame
        try {
            for (input in inputs) {
                currentCoroutineContext().ensureActive()
                if (!granted()) throw IllegalStateException("module-revoked")
                result = port.advance(input)
                if (commit) committed += input to capture(port)
            }
            if (!granted()) throw IllegalStateException("module-revoked")
            // History and recording change only after every input ran and access was still
            // granted, so a failure part way leaves them as they were.
            if (commit) {
                playback = null
                backwards = false
                committed.forEach { (input, state) ->
                    position += 1
                    append(Point(position, state))
                    record(input, state.sha256)
                }
            }
            frame = muted(checkNotNull(result))
        } catch (cause: Throwable) {
            rollback(port, original)
            throw cause
        }
        // Without commit the run is only a preview and the core returns to its starting state.
        if (!commit) rollback(port, original)
        return frame
    }
}
