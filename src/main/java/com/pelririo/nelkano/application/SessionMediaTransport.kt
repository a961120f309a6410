/*
 * Couples a frame producer to one playing media device through a shared playback state and a
 * bounded queue of sound blocks. Control calls replace the state and wake the consumer. The
 * producer first obtains a ticket, which `copy` turns into a block and `send` enqueues. `play`
 * runs as the single consumer: it pushes state changes to the device and plays queued blocks still
 * valid for the current session and epoch. When `play` ends, the transport is stopped for good:
 * tickets are refused, and sends are either dropped early or fail on the closed channel.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SoundPlayback
import com.pelririo.nelkano.domain.VideoFrame

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex

class SessionMediaTransport(initialVolume: Int = 70) {
    private val playback = MutableStateFlow(Playback(volume = initialVolume.coerceIn(0, 100)))
    private val blocks = Channel<Block>(8)
    private val changed = Channel<Unit>(Channel.CONFLATED)
    private val stopped = MutableStateFlow(false)
    private val consumer = Mutex()
    private var producerEpoch = -1L
    private var producerBeep = false
    private val failureValue = MutableStateFlow<String?>(null)

    val failure: StateFlow<String?> = failureValue.asStateFlow()

    internal fun transition(session: SessionReference?, paused: Boolean, volume: Int) {
        val value = playback.value
        // Bumping both epochs invalidates every outstanding ticket and every block already queued
        // for the previous session.
        playback.value = Playback(session, value.epoch + 1, value.toneEpoch + 1, paused, volume.coerceIn(0, 100))
        // Drains blocks queued under the old epoch so the consumer does not wake for stale work.
        while (blocks.tryReceive().isSuccess) Unit
        // The conflated channel collapses repeated signals into one pending wake-up.
        changed.trySend(Unit)
    }

    internal fun pause(session: SessionReference, paused: Boolean, volume: Int) {
        val value = playback.value
        if (value.session != session) return
        playback.value = value.copy(
            paused = paused,
            volume = volume.coerceIn(0, 100),
            toneEpoch = if (value.paused == paused) value.toneEpoch else value.toneEpoch + 1)
        changed.trySend(Unit)
    }

    internal fun volume(percent: Int) {
        playback.value = playback.value.copy(volume = percent.coerceIn(0, 100))
        changed.trySend(Unit)
    }

    internal fun ticket(session: SessionReference): Ticket? {
        val value = playback.value
        // No ticket is issued while paused, so the producer emits nothing until resumed.
        if (stopped.value || value.paused || value.session != session) return null
        return Ticket(session, value.epoch, value.toneEpoch)
    }

    private fun current(ticket: Ticket): Boolean {
        val value = playback.value
        return !stopped.value && value.session == ticket.session && value.epoch == ticket.epoch
    }

    internal fun copy(ticket: Ticket, frame: VideoFrame): Block? {
        if (!current(ticket)) return null
        // producerEpoch and producerBeep are touched only here, and producerBeep is reset when a
        // new epoch starts.
        if (producerEpoch != ticket.epoch) {
            producerEpoch = ticket.epoch
            producerBeep = false
        }
        // After a beeping frame, the next empty frame still yields a block with beep false, which
        // ends the tone. A second empty frame yields null.
        if (frame.sounds.isEmpty() && !frame.beep && !producerBeep) return null
        producerBeep = frame.beep
        return Block(ticket, frame.sounds.toList(), frame.beep, frame.frameDurationNanos)
    }

    internal suspend fun send(block: Block) {
        if (!current(block.ticket)) return
        try {
            // Suspends while 8 blocks are queued, pacing the producer to the device.
            blocks.send(block)
        } catch (ignored: ClosedSendChannelException) {
            // The consumer has stopped; the block is dropped.
        }
    }

    suspend fun play(device: Device) {
        // tryLock fails instead of waiting, so a second concurrent `play` throws at once.
        check(consumer.tryLock()) { "Media already has a consumer" }
        var applied: Playback? = null
        fun control() {
            val value = playback.value
            // Playback is a data class, so the device is updated only when some field actually
            // differs.
            if (applied != value) {
                device.state(value.session, value.paused, value.volume, value.epoch)
                applied = value
            }
        }
        try {
            control()
            while (currentCoroutineContext().isActive) {
                select<Unit> {
                    changed.onReceive { control() }
                    blocks.onReceive { block ->
                        control()
                        // This re-check catches blocks whose epoch changed after they were queued.
                        if (current(block.ticket)) {
                            val value = playback.value
                            val beep = block.beep && !value.paused &&
                                block.ticket.toneEpoch == value.toneEpoch
                            device.play(block.sounds, beep, block.durationNanos)
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Non-cancellation errors end playback and are published through `failure`, not
            // rethrown.
            failureValue.value = error.message ?: "Media device failed"
        } finally {
            // Stopping before closing makes `ticket` and `current` refuse new work.
            stopped.value = true
            blocks.close()
            changed.close()
            while (blocks.tryReceive().isSuccess) Unit
            try {
                device.close()
            } finally {
                // Unlocking in the inner finally lets a later `play` run even if `device.close`
                // throws.
                consumer.unlock()
            }
        }
    }

    private data class Playback(
        val session: SessionReference? = null,
        val epoch: Long = 0,
        val toneEpoch: Long = 0,
        val paused: Boolean = true,
        val volume: Int)

    internal data class Ticket(
        val session: SessionReference,
        val epoch: Long,
        val toneEpoch: Long)

    internal class Block(
        val ticket: Ticket,
        val sounds: List<SoundPlayback>,
        val beep: Boolean,
        val durationNanos: Long)

    interface Device {
        fun state(session: SessionReference?, paused: Boolean, volume: Int, generation: Long)
        suspend fun play(sounds: List<SoundPlayback>, beep: Boolean, durationNanos: Long)
        fun close()
    }
}
