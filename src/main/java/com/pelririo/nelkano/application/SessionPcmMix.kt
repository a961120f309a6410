/*
 * Mixes scheduled clips of 16-bit little-endian PCM into an audio stream, in step with a session
 * clock. schedule appends cues to a queue bound to one session and epoch. process is called per
 * buffer: it mixes every cue whose start frame has arrived into a copy of the buffer, then
 * advances the cue positions and records why cues ended. transition swaps in an empty queue for a
 * new session and epoch and clears both maps. After that, scheduling against the old clock throws,
 * and buffers from it pass through unmixed.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.PcmMixClock
import com.pelririo.nelkano.domain.PcmMixPlayback
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.roundToInt

class SessionPcmMix {
    private val queue = MutableStateFlow(Queue())
    /**
     * Frames already played per cue id; a missing entry means the cue has not started.
     */
    private val positions = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * End reason per cue id; cues with an entry are skipped by mixing and limits, but stay listed
     * until removed.
     */
    private val ended = MutableStateFlow<Map<String, String>>(emptyMap())

    internal fun transition(session: SessionReference, epoch: Long) {
        queue.value = Queue(session, epoch)
        positions.value = emptyMap()
        ended.value = emptyMap()
    }

    fun schedule(owner: String, id: String, clipId: String, clock: PcmMixClock, frame: Long, bytes: ByteArray, rate: Int, channels: Int, gain: Double, originalGain: Double) {
        val current = checkNotNull(clock.frame) { "audio-mix-clock-unavailable" }
        // The start must fall 1 to 3600 frames after the clock, and bytes must hold whole frames,
        // e.g. a multiple of 4 for stereo.
        require(!clock.paused && frame > current && frame <= current + 3600 && channels in 1..2 && bytes.isNotEmpty() && bytes.size % (channels * 2) == 0) { "Failed requirement." }
        require(gain.isFinite() && gain in 0.0..4.0 && originalGain.isFinite() && originalGain in 0.0..1.0) { "Failed requirement." }
        while (true) {
            val old = queue.value
            check(old.session == clock.session && old.epoch == clock.epoch) { "audio-mix-clock-changed" }
            // Ended cues are pruned here, so only live cues count toward the 8-cue and 4-per-owner
            // limits.
            val active = old.cues.filter { ended.value[it.id] == null }
            require(active.size < 8 && active.count { it.owner == owner } < 4) { "audio-mix-cue-limit" }
            val next = old.copy(cues = active + Cue(owner, id, clipId, clock.session, clock.epoch, frame, bytes, rate, channels, gain, originalGain))
            // Retries from a fresh read if the queue changed since it was read.
            if (queue.compareAndSet(old, next)) return
        }
    }

    fun release(owner: String) = remove { it.owner == owner }
    fun removeClip(owner: String, id: String) = remove { it.owner == owner && it.clipId == id }

    fun stop(owner: String, id: String?): Boolean {
        val removed = queue.value.cues.any { it.owner == owner && (id == null || it.id == id) }
        remove { it.owner == owner && (id == null || it.id == id) }
        return removed
    }

    private fun remove(predicate: (Cue) -> Boolean) {
        while (true) {
            val old = queue.value
            val next = old.copy(cues = old.cues.filterNot(predicate))
            if (queue.compareAndSet(old, next)) return
        }
    }

    /**
     * Total frames is bytes / (channels * 2). State is the end reason if set, else "playing" once
     * position > 0, else "scheduled".
     */
    fun status(owner: String) = queue.value.cues.filter { it.owner == owner }.map { cue ->
        PcmMixPlayback(cue.id, cue.clipId, cue.frame, positions.value[cue.id] ?: 0, cue.bytes.size.toLong() / (cue.channels * 2), ended.value[cue.id] ?: if ((positions.value[cue.id] ?: 0) > 0) "playing" else "scheduled")
    }

    internal fun process(clock: PcmMixClock, bytes: ByteArray, rate: Int, channels: Int): ByteArray {
        val frame = clock.frame ?: return bytes
        val old = queue.value
        if (old.session != clock.session || old.epoch != clock.epoch) return bytes
        val active = old.cues.filter { it.frame <= frame && ended.value[it.id] == null }
        if (active.isEmpty()) return bytes
        // Position and end entries for cues no longer queued are dropped when the maps are written
        // back.
        val ids = old.cues.map { it.id }.toSet()
        val localPositions = positions.value.filterKeys(ids::contains).toMutableMap()
        val localEnded = ended.value.filterKeys(ids::contains).toMutableMap()
        val output = bytes.copyOf()
        val mixable = mutableListOf<Cue>()
        active.forEach { cue ->
            if (cue.rate != rate || cue.channels != channels) {
                localEnded[cue.id] = "format-changed"
            } else if (localPositions.containsKey(cue.id) || cue.frame == frame) {
                mixable += cue
            } else {
                localEnded[cue.id] = "missed-frame"
            }
        }
        for (sample in 0 until output.size / 2) {
            val offset = sample * 2
            val base = (output[offset].toInt() and 255) or (output[offset + 1].toInt() shl 8)
            var mixed = 0.0
            var headroom = 1.0
            mixable.forEach { cue ->
                val cueSample = ((localPositions[cue.id] ?: 0) * channels + sample) * 2
                if (cueSample < cue.bytes.size) {
                    val index = cueSample.toInt()
                    headroom = minOf(headroom, cue.originalGain)
                    mixed += (((cue.bytes[index].toInt() and 255) or (cue.bytes[index + 1].toInt() shl 8)) * cue.gain)
                }
            }
            // The original signal is ducked by the lowest originalGain of the cues sounding at this sample
            val value = (base * headroom + mixed).roundToInt().coerceIn(-32768, 32767)
            output[offset] = value.toByte()
            output[offset + 1] = (value shr 8).toByte()
        }
        mixable.forEach { cue ->
            val total = cue.bytes.size.toLong() / (channels * 2)
            // Advances by this buffer's frame count, capped at the total: a 1000-frame cue at 900
            // with a 256-frame buffer reaches 1000 and completes.
            val next = minOf(total, (localPositions[cue.id] ?: 0) + bytes.size / (channels * 2))
            localPositions[cue.id] = next
            if (next >= total) localEnded[cue.id] = "complete"
        }
        positions.value = localPositions
        ended.value = localEnded
        return output
    }

    private data class Cue(val owner: String, val id: String, val clipId: String, val session: SessionReference, val epoch: Long, val frame: Long, val bytes: ByteArray, val rate: Int, val channels: Int, val gain: Double, val originalGain: Double)
    /**
     * session starts null, so schedule fails its clock check until transition sets one.
     */
    private data class Queue(val session: SessionReference? = null, val epoch: Long = 0, val cues: List<Cue> = emptyList())
}
