/*
 * Carries PCM audio from session producers to one output device and drops audio that belongs to a
 * superseded playback state. Producers call ticket, copy, then send to queue blocks. Meanwhile
 * transition, attachSource and volume rewrite the shared playback state, drain stale blocks where
 * the epoch changes and wake the consumer. play runs the single consumer loop: it selects on the
 * change signal, the block queue and, when a realtime source is attached, a polling timeout, and
 * pushes each block through mix and dsp to the device in bounded writes. An optional QA generation
 * accumulates frame counters along all these paths, and readQa asks the consumer to add a device
 * snapshot. Once play ends, stopped stays true, so no further tickets are issued and sends are
 * rejected.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.PcmMixClock
import com.pelririo.nelkano.domain.RealtimePcmSource
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * The initial volume is clamped into 0..100 when the first Playback is built, and playback starts
 * paused, so no ticket is issued until transition unpauses it.
 */
class SessionPcmTransport(initialVolume: Int = 70) {
    /**
     * A ticket captures the epoch at issue time; any later epoch bump from transition or
     * attachSource makes it stale, and current() then rejects its blocks.
     */
    data class Ticket(val session: SessionReference, val epoch: Long)

    /**
     * Bytes are interleaved 2-byte samples, as every frame count divides by channels * 2;
     * frameNumber feeds mixFrame and the mix clock, and qaId ties counters to one QA generation.
     */
    class Block(
        val ticket: Ticket,
        val bytes: ByteArray,
        val sampleRate: Int,
        val channels: Int,
        val frameNumber: Long? = null,
        internal val qaId: Long? = null,
    )

    /**
     * play calls open only when the format changes. write may accept fewer bytes than offered but
     * must return a whole number of frames in 0..length. DeviceUnavailable from open, write or
     * flush triggers a backoff, while any other exception ends play.
     */
    interface Device {
        fun open(sampleRate: Int, channels: Int)
        fun write(bytes: ByteArray, offset: Int, length: Int): Int
        fun flush()

        fun volume(percent: Int)
        fun close()

        fun qaSnapshot(): PcmDeviceQaSnapshot? = null
    }

    class DeviceUnavailable(cause: Exception) :
        IllegalStateException(cause.message ?: "PCM device unavailable", cause)

    private data class Observer(
        val session: SessionReference,
        val accept: (Block) -> Unit,
    )

    private data class Playback(
        val session: SessionReference? = null,
        val epoch: Long = 0,
        val paused: Boolean = true,
        val volume: Int,
        val source: RealtimePcmSource? = null,
    )

    private data class Qa(val id: Long, val value: PcmTransportQaSnapshot)

    private data class QaRequest(
        val id: Long,
        val reply: CompletableDeferred<PcmTransportQaSnapshot>,
    )

    /**
     * Owned by one play call only: epoch -1 forces a flush on the first control(), and
     * rate/channels 0 force open on the first block.
     */
    private class PlayState {
        var epoch = -1L
        var rate = 0
        var channels = 0
        var retryOutputAt: TimeMark? = null
        var idleSource = false
    }

    internal val dsp = SessionPcmDsp()
    internal val mix = SessionPcmMix()
    /**
     * Holds the frame number of the last observed block; it is reset to null on every epoch change
     * and also becomes null for realtime blocks, which carry no frame number.
     */
    private val mixFrame = MutableStateFlow<Long?>(null)
    /**
     * With capacity 8, send suspends producers while the consumer is eight blocks behind.
     */
    private val blocks = Channel<Block>(8)
    /**
     * Conflated, so several wake-ups before the consumer runs collapse into one control() pass.
     */
    private val changed = Channel<Unit>(Channel.CONFLATED)
    private val playback = MutableStateFlow(Playback(volume = initialVolume.coerceIn(0, 100)))
    private val stopped = MutableStateFlow(false)
    private val consumer = Mutex()
    private val mutableFailure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = mutableFailure.asStateFlow()
    private val qa = MutableStateFlow<Qa?>(null)
    /**
     * Capacity 1: a second concurrent readQa suspends in send until the consumer takes the first
     * request.
     */
    private val qaRequests = Channel<QaRequest>(1)
    private var qaSerial = 0L
    /**
     * Each registration is keyed by a fresh identity token, so the same callback registered twice
     * gets two entries and two independent removers.
     */
    private val observers = MutableStateFlow<Map<Any, Observer>>(emptyMap())

    /**
     * QA can start only for the playing, unpaused session, and only one generation at a time; the
     * serial gives each generation an id that blocks and requests are matched against.
     */
    internal fun startQa(session: SessionReference) {
        val current = playback.value
        check(current.session == session && !current.paused && !stopped.value) {
            "PCM QA requires active playback"
        }
        check(qa.value == null) { "PCM QA already active" }
        qaSerial += 1
        qa.value = Qa(
            qaSerial,
            PcmTransportQaSnapshot(
                session = session,
                epoch = current.epoch,
                paused = current.paused,
            ),
        )
    }

    /**
     * The consumer completes the reply in control(), adding the device snapshot and the current
     * failure message. Until the consumer runs, this call waits.
     */
    internal suspend fun readQa(session: SessionReference): PcmTransportQaSnapshot {
        val active = qa.value?.takeIf { it.value.session == session }
            ?: error("PCM QA not active for $session")
        check(!stopped.value) {
            "PCM consumer stopped: ${mutableFailure.value ?: "consumer cancelled/closed"}"
        }
        val reply = CompletableDeferred<PcmTransportQaSnapshot>()
        try {
            qaRequests.send(QaRequest(active.id, reply))
        } catch (error: ClosedSendChannelException) {
            throw IllegalStateException(
                "PCM consumer stopped before QA request: ${mutableFailure.value ?: "consumer cancelled/closed"}",
                error,
            )
        }
        // Wake the consumer so it answers the request promptly.
        changed.trySend(Unit)
        try {
            return reply.await()
        } finally {
            // If the await is cancelled, this marks the reply inactive so control() skips the
            // request instead of snapshotting the device; after a normal completion it has no
            // effect.
            reply.cancel()
        }
    }

    internal fun stopQa(session: SessionReference) {
        // Clearing qa makes record ignore blocks tagged with the old id and makes pending requests
        // fail their generation check.
        check(qa.value?.value?.session == session) { "PCM QA not active" }
        qa.value = null
    }

    /**
     * Changes counters only when the block's qaId matches the active generation; untagged blocks
     * and blocks from an earlier generation leave them untouched.
     */
    private fun Block.record(change: (PcmTransportQaSnapshot) -> PcmTransportQaSnapshot) {
        val id = qaId ?: return
        qa.update { current ->
            if (current != null && current.id == id) current.copy(value = change(current.value)) else current
        }
    }

    private val Block.frames: Long
        get() = bytes.size.toLong() / (channels * 2)

    /**
     * Observers run synchronously inside observe(block) for blocks of their session; the returned
     * lambda removes only this registration.
     */
    fun observe(session: SessionReference, accept: (Block) -> Unit): () -> Unit {
        val observer = Any()
        observers.update { it + (observer to Observer(session, accept)) }
        return { observers.update { it - observer } }
    }

    /**
     * Bumps the epoch even for the same session, which invalidates every outstanding ticket. The
     * realtime source is kept only when the session is unchanged.
     */
    internal fun transition(session: SessionReference, paused: Boolean, volume: Int) {
        dsp.retain(session)
        val current = playback.value
        mix.transition(session, current.epoch + 1)
        mixFrame.value = null
        playback.value = Playback(
            session,
            current.epoch + 1,
            paused,
            volume.coerceIn(0, 100),
            current.source.takeIf { current.session == session },
        )
        qa.update { state ->
            state?.copy(
                value = state.value.copy(
                    epoch = current.epoch + 1,
                    paused = paused,
                    transitions = state.value.transitions + 1,
                ),
            )
        }
        // Blocks queued for the previous epoch are discarded.
        while (true) {
            // Queued blocks are counted as invalidated before being discarded, so QA totals still
            // account for them.
            val block = blocks.tryReceive().getOrNull() ?: break
            block.record { it.copy(invalidatedFrames = it.invalidatedFrames + block.frames) }
        }
        // The wake makes the consumer notice the new epoch and flush the device.
        changed.trySend(Unit)
    }

    internal fun attachSource(session: SessionReference, source: RealtimePcmSource?) {
        val current = playback.value
        check(current.session == session) { "PCM source belongs to a different session" }
        // Re-attaching the same instance is a no-op, so it neither flushes nor invalidates queued
        // blocks.
        if (current.source === source) return
        playback.value = current.copy(epoch = current.epoch + 1, source = source)
        mix.transition(session, current.epoch + 1)
        mixFrame.value = null
        qa.update { state ->
            state?.copy(
                value = state.value.copy(
                    epoch = current.epoch + 1,
                    transitions = state.value.transitions + 1,
                ),
            )
        }
        while (true) {
            val block = blocks.tryReceive().getOrNull() ?: break
            block.record { it.copy(invalidatedFrames = it.invalidatedFrames + block.frames) }
        }
        changed.trySend(Unit)
    }

    /**
     * No epoch bump here, so queued audio keeps playing; the consumer applies the new level on its
     * next control().
     */
    internal fun volume(percent: Int) {
        playback.value = playback.value.copy(volume = percent.coerceIn(0, 100))
        changed.trySend(Unit)
    }

    /**
     * Returns null when stopped, paused or asked for another session, so producers skip copying
     * audio nobody will play.
     */
    internal fun ticket(session: SessionReference): Ticket? =
        playback.value.takeIf {
            !stopped.value && !it.paused && it.session == session
        }?.let { Ticket(session, it.epoch) }

    private fun current(ticket: Ticket): Boolean {
        val value = playback.value
        return !stopped.value && !value.paused &&
            value.session == ticket.session && value.epoch == ticket.epoch
    }

    /**
     * Returns null for empty PCM or a stale ticket. Otherwise it copies the PCM bytes into a new
     * block and notifies observers before the block is queued.
     */
    internal fun copy(
        ticket: Ticket,
        frame: VideoFrame,
        frameNumber: Long? = null,
    ): Block? {
        if (frame.pcm.isEmpty() || !current(ticket)) return null
        // Frame PCM and a realtime source are exclusive; violating this throws to the producer.
        check(playback.value.source == null) {
            "A core cannot produce frame PCM and realtime PCM together"
        }
        // Blocks are tagged only while QA runs for this block's session.
        val qaId = qa.value?.takeIf { it.value.session == ticket.session }?.id
        return Block(
            ticket,
            frame.pcm.copyOf(),
            frame.sampleRate,
            frame.channels,
            frameNumber,
            qaId,
        ).also(::observe)
    }

    private fun observe(block: Block) {
        // maxBlockFrames tracks the largest single block, e.g. 1024 after one 4096-byte stereo
        // block.
        block.record {
            it.copy(
                copiedFrames = it.copiedFrames + block.frames,
                maxBlockFrames = maxOf(it.maxBlockFrames, block.frames),
            )
        }
        mixFrame.value = block.frameNumber
        // Iterates a snapshot of the map, so removing a failing observer inside the loop does not
        // disturb iteration.
        for ((observer, entry) in observers.value) {
            if (entry.session != block.ticket.session) continue
            try {
                entry.accept(block)
            } catch (_: Exception) {
                // A failing observer is dropped.
                observers.update { it - observer }
            }
        }
    }

    /**
     * Gives the consumer-independent position: epoch, last observed frame number and pause flag;
     * null once stopped or for another session.
     */
    fun mixClock(session: SessionReference) =
        playback.value.takeIf { !stopped.value && it.session == session }
            ?.let {
                PcmMixClock(session, it.epoch, mixFrame.value, it.paused)
            }

    internal suspend fun send(block: Block) {
        // Stale blocks are counted as rejected rather than queued; the consumer checks the ticket
        // again because the epoch can change while the block waits.
        if (!current(block.ticket)) {
            block.record { it.copy(rejectedFrames = it.rejectedFrames + block.frames) }
            return
        }
        block.record {
            it.copy(
                enqueuedFrames = it.enqueuedFrames + block.frames,
                enqueueCalls = it.enqueueCalls + 1,
            )
        }
        val sent = try {
            blocks.send(block)
            true
        } catch (_: ClosedSendChannelException) {
            false
        }
        // A closed channel means play has finished, so the block is rejected instead of throwing
        // to the producer.
        if (!sent) {
            block.record { it.copy(rejectedFrames = it.rejectedFrames + block.frames) }
        }
    }

    suspend fun play(device: Device) {
        // Only one consumer may run; a second call fails at once instead of waiting.
        check(consumer.tryLock()) { "PCM already has a consumer" }
        // Captured so the non-suspending control() can tell cancellation of play itself from a
        // cancellation raised by the device snapshot.
        val playbackContext = coroutineContext
        val state = PlayState()
        var cause: Throwable? = null

        // Closes the output and backs off before the next open attempt.
        fun outputUnavailable(error: DeviceUnavailable) {
            device.close()
            // Zeroed format forces a fresh open on the next block once the backoff ends.
            state.rate = 0
            state.channels = 0
            mutableFailure.value = error.message
            // Blocks arriving within the next 500 ms are counted as invalidated instead of
            // reopening the device.
            state.retryOutputAt = TimeSource.Monotonic.markNow() + 500.milliseconds
        }

        // Applies epoch flushes and volume, then answers pending QA requests.
        fun control() {
            val control = playback.value
            // Flushes at most once per epoch; the epoch is recorded even if the flush failed, so a
            // broken device is not flushed repeatedly.
            if (state.epoch != control.epoch) {
                try {
                    device.flush()
                } catch (error: DeviceUnavailable) {
                    outputUnavailable(error)
                }
                state.epoch = control.epoch
                qa.update { current ->
                    current?.copy(
                        value = current.value.copy(
                            flushes = current.value.flushes + 1,
                            initialFlushes = current.value.initialFlushes +
                                if (current.value.writtenFrames == 0L) 1 else 0,
                        ),
                    )
                }
            }
            // Volume is pushed on every control pass, not only when it changes.
            device.volume(control.volume)
            while (true) {
                val request = qaRequests.tryReceive().getOrNull() ?: break
                // The caller already gave up, so no snapshot is taken.
                if (!request.reply.isActive) continue
                val active = qa.value
                if (active?.id != request.id) {
                    request.reply.completeExceptionally(
                        IllegalStateException(
                            "PCM QA generation changed before device snapshot: " +
                                "requested=${request.id}, active=${active?.id}",
                        ),
                    )
                    continue
                }
                try {
                    val snapshot = device.qaSnapshot()
                    // qa can be replaced by a concurrent stopQa or startQa while the snapshot
                    // runs, so the generation is checked again.
                    val current = qa.value
                    if (current == null || current.id != request.id) {
                        throw IllegalStateException(
                            "PCM QA generation changed during device snapshot: " +
                                "requested=${request.id}, active=${current?.id}",
                        )
                    }
                    request.reply.complete(
                        current.value.copy(
                            device = snapshot,
                            failure = mutableFailure.value,
                        ),
                    )
                } catch (error: CancellationException) {
                    // Only cancellation of play itself propagates; a cancellation from the device
                    // alone fails this request and the loop goes on.
                    if (!playbackContext.isActive) {
                        request.reply.completeExceptionally(error)
                        throw error
                    }
                    request.reply.completeExceptionally(
                        IllegalStateException("PCM QA device snapshot failed: $error", error),
                    )
                } catch (error: Exception) {
                    request.reply.completeExceptionally(
                        IllegalStateException("PCM QA device snapshot failed: $error", error),
                    )
                }
            }
        }

        suspend fun playBlock(block: Block) {
            control()
            // Stale blocks are dropped before the layout check, so an invalid block from an old
            // epoch never ends play.
            if (!current(block.ticket)) {
                block.record {
                    it.copy(invalidatedFrames = it.invalidatedFrames + block.frames)
                }
                return
            }
            // A failed check throws IllegalStateException, which ends play through the generic
            // catch and sets failure.
            check(
                block.channels in 1..2 &&
                    block.bytes.size % (block.channels * 2) == 0,
            ) {
                "Invalid PCM frame layout"
            }
            val retryAt = state.retryOutputAt
            // During the backoff, blocks are discarded instead of retrying open.
            if (retryAt != null && retryAt.hasNotPassedNow()) {
                block.record {
                    it.copy(invalidatedFrames = it.invalidatedFrames + block.frames)
                }
                return
            }
            if (state.rate != block.sampleRate ||
                state.channels != block.channels
            ) {
                try {
                    device.open(block.sampleRate, block.channels)
                } catch (error: DeviceUnavailable) {
                    outputUnavailable(error)
                    block.record {
                        it.copy(invalidatedFrames = it.invalidatedFrames + block.frames)
                    }
                    return
                }
                state.rate = block.sampleRate
                state.channels = block.channels
                state.retryOutputAt = null
                // A successful open clears the failure message reported through failure and QA
                // snapshots.
                mutableFailure.value = null
            }
            block.record {
                it.copy(
                    sampleRate = state.rate,
                    channels = state.channels,
                    formatChanges = it.formatChanges +
                        if (it.sampleRate != 0 &&
                            (it.sampleRate != state.rate ||
                                it.channels != state.channels)
                        ) 1 else 0,
                )
            }
            // Mixing runs before the effects, and both use the device format that was just opened.
            val mixed = mix.process(
                PcmMixClock(
                    block.ticket.session,
                    block.ticket.epoch,
                    block.frameNumber,
                    false,
                ),
                block.bytes,
                state.rate,
                state.channels,
            )
            val bytes = dsp.process(block.ticket.session, block.ticket.epoch, mixed, state.rate, state.channels)
            // Frame accounting and partial-write handling assume the processed bytes have the same
            // length as the input.
            check(bytes.size == block.bytes.size) {
                "PCM effects changed the output sample-frame count"
            }
            var offset = 0
            while (offset < bytes.size && coroutineContext.isActive) {
                control()
                // The ticket is rechecked per chunk, so a transition mid-block stops the rest.
                // Example: after one 4096-byte chunk of an 8192-byte stereo block, 4096 / 4 = 1024
                // frames count as invalidated.
                if (!current(block.ticket)) {
                    block.record {
                        it.copy(
                            invalidatedFrames = it.invalidatedFrames +
                                (bytes.size - offset) / (block.channels * 2),
                        )
                    }
                    break
                }
                // At most 4096 bytes go to each write, which keeps control() and the ticket check
                // frequent.
                val wanted = minOf(4096, bytes.size - offset)
                val written = try {
                    device.write(bytes, offset, wanted)
                } catch (error: DeviceUnavailable) {
                    outputUnavailable(error)
                    block.record {
                        it.copy(
                            invalidatedFrames = it.invalidatedFrames +
                                (bytes.size - offset) / (block.channels * 2),
                        )
                    }
                    break
                }
                check(written >= 0 && written <= wanted) {
                    "PCM device returned invalid byte count: $written"
                }
                check(written % (block.channels * 2) == 0) {
                    "PCM device returned a partial sample frame"
                }
                block.record {
                    it.copy(
                        writtenFrames = it.writtenFrames +
                            written / (block.channels * 2),
                        writeCalls = it.writeCalls + 1,
                        zeroWrites = it.zeroWrites +
                            if (written == 0) 1 else 0,
                    )
                }
                // A zero-byte write waits 1 ms instead of spinning, then retries the same offset.
                if (written == 0) delay(1) else offset += written
            }
            // Picks up changes made during the last write before the consumer returns to select.
            control()
        }

        try {
            while (coroutineContext.isActive) {
                val playing = playback.value
                // Polling is enabled only while an unpaused session has a realtime source
                // attached.
                val idle = !playing.paused &&
                    playing.session != null && playing.source != null
                select<Unit> {
                    changed.onReceive {
                        // Any change resets the slow-poll state, so the next poll fires without
                        // waiting.
                        state.idleSource = false
                        control()
                    }
                    blocks.onReceive { block ->
                        playBlock(block)
                    }
                    // A realtime source is polled; an empty read slows the next poll.
                    if (idle) {
                        // Timeout is 0 after a read that returned data and 20 ms after an empty
                        // read.
                        onTimeout(if (state.idleSource) 20L else 0L) {
                            control()
                            val latest = playback.value
                            val source = latest.source
                            val session = latest.session
                            if (latest.paused || source == null || session == null) return@onTimeout
                            val ticket = Ticket(session, latest.epoch)
                            val qaId = qa.value
                                ?.takeIf { it.value.session == session }
                                ?.id
                            val rate = source.sampleRate
                            val channels = source.channels
                            check(rate > 0 && channels in 1..2) {
                                "Invalid realtime PCM format"
                            }
                            val bytes = source.read(1024)
                            // Allows at most 1024 frames of 2-byte samples, e.g. up to 4096 bytes
                            // for stereo, and only whole frames.
                            check(bytes.size <= channels * 2048 && bytes.size % (channels * 2) == 0) {
                                "Realtime PCM source returned invalid byte count: ${bytes.size}"
                            }
                            state.idleSource = bytes.isEmpty()
                            if (bytes.isNotEmpty()) {
                                val block = Block(
                                    ticket,
                                    bytes,
                                    rate,
                                    channels,
                                    qaId = qaId,
                                )
                                // control() or another thread may have changed the epoch or
                                // swapped the source since the ticket was built.
                                if (current(ticket) && playback.value.source === source) {
                                    // Realtime blocks reach observers too; their null frame number
                                    // also clears mixFrame.
                                    observe(block)
                                    playBlock(block)
                                } else {
                                    block.record { it.copy(invalidatedFrames = it.invalidatedFrames + block.frames) }
                                }
                            }
                            // Yields between polls so a zero timeout does not monopolise the
                            // dispatcher.
                            yield()
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is remembered as the cause for failed QA requests and then rethrown
            // after cleanup.
            cause = error
            throw error
        } catch (error: Exception) {
            // Other errors end the loop; play then returns normally with failure set.
            cause = error
            mutableFailure.value = error.message ?: "PCM device failed"
        } finally {
            // stopped goes first so ticket and current() refuse new work. Closing the channels
            // then makes send reject blocks and readQa fail fast. Leftovers are counted or failed
            // after that.
            stopped.value = true
            blocks.close()
            changed.close()
            qaRequests.close()
            while (true) {
                val block = blocks.tryReceive().getOrNull() ?: break
                block.record { it.copy(invalidatedFrames = it.invalidatedFrames + block.frames) }
            }
            while (true) {
                val request = qaRequests.tryReceive().getOrNull() ?: break
                // Each pending QA caller gets an error that carries the stop cause instead of
                // waiting forever.
                request.reply.completeExceptionally(
                    IllegalStateException(
                        "PCM consumer stopped during QA request: " +
                            (mutableFailure.value ?: "consumer cancelled/closed"),
                        cause,
                    ),
                )
            }
            try {
                device.close()
            } finally {
                // The consumer lock is released even if close throws, so a later play call can
                // take over.
                consumer.unlock()
            }
        }
    }
}
