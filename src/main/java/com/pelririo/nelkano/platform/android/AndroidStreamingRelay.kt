/*
 * Relays screen frames and PCM audio to the upload callback as JSON payloads, dropping input that
 * arrives too early or while an upload is running instead of queueing it. video and audio do cheap
 * checks on the caller's thread, then give one copy of the data to a coroutine on an IO scope
 * whose job is a child of the parent's job. videoBusy and audioBusy allow at most one upload of
 * each kind at a time. Encoder quality and the next allowed frame time adapt to how long each
 * frame took. close sets the flag, cancels the scope and clears buffered audio.
 */
package com.pelririo.nelkano.platform.android

import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

class AndroidStreamingRelay(
    parent: CoroutineScope,
    private val sessionId: () -> String?,
    private val authorized: () -> Boolean,
    private val upload: suspend (String, JSONObject) -> Unit
) {
    /**
     * The supervisor's parent is the parent scope's job, so cancelling the parent cancels uploads,
     * while a failed child does not cancel the parent.
     */
    private val job = SupervisorJob(parent.coroutineContext[Job])
    private val scope = CoroutineScope(job + Dispatchers.IO)
    @Volatile private var closed = false
    @Volatile private var nextVideo = 0L
    @Volatile private var frames = 0L
    @Volatile private var chunks = 0L
    @Volatile private var failures = 0L
    /**
     * Starting encoder quality; after each sent frame it is nudged within 64..88.
     */
    @Volatile private var quality = if (Build.VERSION.SDK_INT >= 30) 82 else 78
    /**
     * Hash of the last distinct frame and how many following frames matched it; both are read and
     * written only inside video, before the launch.
     */
    private var signature = 0L
    private var stable = 0
    private val videoBusy = AtomicBoolean()
    private val audioBusy = AtomicBoolean()
    private val audioLock = Any()
    private val audio = ByteArrayOutputStream(32_000)

    fun stats() =
        JSONObject()
            .put("frames", frames)
            .put("audioChunks", chunks)
            .put("failures", failures)
            .put("quality", quality)

    fun video(pixels: IntArray, width: Int, height: Int) {
        // The Long product keeps width*height from overflowing Int when it is compared with the
        // array size.
        if (closed || !authorized() || width <= 0 || height <= 0 || width.toLong() * height > pixels.size) return
        val id = sessionId() ?: return
        val now = SystemClock.elapsedRealtime()
        // Drops the frame if its time slot has not come yet or a frame upload is still running.
        if (now < nextVideo || videoBusy.get()) return
        // Coarse hash over a sparse pixel grid, used to skip frames that have not changed
        val stepX = maxOf(1, width / 24)
        val stepY = maxOf(1, height / 14)
        // Multiply-xor hash over about a 24x14 grid, e.g. 1920x1080 gives steps 80 and 77; masking
        // with 0xf0f0f0 drops the low four bits of each channel so small noise keeps the same
        // hash.
        var hash = 1469598103934665603L
        for (y in stepY / 2 until height step stepY) {
            for (x in stepX / 2 until width step stepX) {
                hash = 1099511628211L * ((pixels[y * width + x] and 0xf0f0f0).toLong() xor hash)
            }
        }
        // stable counts repeats from 1: repeats 1 and 2 are sent, 3 to 7 dropped, 8 sent, then
        // every eighth.
        if (hash == signature) {
            stable += 1
            // Once a frame has been stable for a while, only every eighth repeat is sent
            if (stable > 2 && stable % 8 != 0) return
        } else {
            signature = hash
            stable = 0
        }
        // Claimed after hashing, so a frame lost to this race still updates signature and is just
        // dropped.
        if (!videoBusy.compareAndSet(false, true)) return
        nextVideo = now + IDLE_VIDEO_MS
        // Copies exactly width*height pixels so the caller can reuse its array while the coroutine
        // runs.
        val samples = pixels.copyOf(width * height)
        scope.launch {
            var image: Bitmap? = null
            try {
                if (closed || !authorized()) return@launch
                image = Bitmap.createBitmap(samples, width, height, Bitmap.Config.ARGB_8888)
                val current = image
                val out = ByteArrayOutputStream()
                val webP = Build.VERSION.SDK_INT >= 30
                val format = if (webP) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.JPEG
                check(current.compress(format, quality, out))
                val encoded = out.toByteArray()
                if (encoded.size > MAX_FRAME_BYTES) error("La imagen de emisión es demasiado grande")
                // Checked again because close or loss of authorization can happen during encoding.
                if (closed || !authorized()) return@launch
                val payload = JSONObject()
                    .put("sessionId", id)
                    .put("width", width)
                    .put("height", height)
                    .put("mime", if (webP) "image/webp" else "image/jpeg")
                    .put("image", Base64.encodeToString(encoded, Base64.NO_WRAP))
                upload("frame", payload)
                frames += 1
                // Measured from capture time, so it covers encoding and upload.
                val elapsed = SystemClock.elapsedRealtime() - now
                // E.g. at quality 82, a 250 ms frame drops to 78; an 80 ms frame of 300 KB raises
                // it to 83.
                quality = when {
                    elapsed > 220 || encoded.size > 650_000 ->
                        (quality - 4).coerceAtLeast(64)
                    elapsed < 95 && encoded.size < 420_000 ->
                        (quality + 1).coerceAtMost(88)
                    else -> quality
                }
                // Slow frames space the next one out: over 220 ms waits 125 ms, over 140 ms waits
                // 67 ms, otherwise 50 ms.
                nextVideo = SystemClock.elapsedRealtime() + when {
                    elapsed > 220 -> 125L
                    elapsed > 140 -> 67L
                    else -> IDLE_VIDEO_MS
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failures += 1
            } finally {
                // Runs on every path, early returns included, so the bitmap is freed and the next
                // frame can start.
                image?.recycle()
                videoBusy.set(false)
            }
        }
    }

    fun audio(pcm: ByteArray, rate: Int, channels: Int) {
        if (
            closed || !authorized() || pcm.size < 2 || pcm.size > MAX_PCM_BYTES ||
            rate !in 8_000..192_000 || channels !in 1..2
        ) return
        val id = sessionId() ?: return
        // Conversion runs outside the lock; only the shared buffer needs guarding.
        val mono = convertAudio(pcm, rate, channels)
        val frame: ByteArray? = synchronized(audioLock) {
            // Caps the buffer at six chunks; on overflow all buffered audio is discarded, not just
            // the oldest bytes.
            if (audio.size() + mono.size > MAX_AUDIO_BUFFER) audio.reset()
            audio.write(mono)
            // Sends only once a full 16000-byte chunk is buffered and no audio upload is running.
            if (audio.size() < TARGET_AUDIO_BYTES || !audioBusy.compareAndSet(false, true)) {
                null
            } else {
                val queued = audio.toByteArray()
                audio.reset()
                if (queued.size > TARGET_AUDIO_BYTES) {
                    // Keeps at most four chunks of leftover, e.g. 40000 queued bytes sends 16000
                    // and keeps 24000.
                    audio.write(queued, TARGET_AUDIO_BYTES, minOf(queued.size - TARGET_AUDIO_BYTES, TARGET_AUDIO_BYTES * 4))
                }
                queued.copyOf(TARGET_AUDIO_BYTES)
            }
        }
        if (frame == null) return
        scope.launch {
            try {
                if (closed || !authorized()) return@launch
                val payload = JSONObject()
                    .put("sessionId", id)
                    .put("sampleRate", TARGET_SAMPLE_RATE)
                    .put("channelCount", 1)
                    .put("durationMs", AUDIO_CHUNK_MS)
                    .put("pcm", Base64.encodeToString(frame, Base64.NO_WRAP))
                upload("audio", payload)
                chunks += 1
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failures += 1
            } finally {
                audioBusy.set(false)
            }
        }
    }

    fun close() {
        closed = true
        // Cancels in-flight uploads only; the parent job stays active.
        job.cancel()
        synchronized(audioLock) { audio.reset() }
    }

    companion object {
        private const val TARGET_SAMPLE_RATE = 16_000
        private const val AUDIO_CHUNK_MS = 500
        /**
         * 16000 * 500 / 1000 * 2 = 16000 bytes, half a second of 16-bit mono.
         */
        private const val TARGET_AUDIO_BYTES = TARGET_SAMPLE_RATE * AUDIO_CHUNK_MS / 1_000 * 2
        private const val MAX_AUDIO_BUFFER = 6 * TARGET_AUDIO_BYTES
        private const val MAX_PCM_BYTES = 1 * 1_024 * 1_024
        private const val MAX_FRAME_BYTES = 2 * 1_024 * 1_024
        private const val IDLE_VIDEO_MS = 50L

        /**
         * Downmixes interleaved 16-bit little-endian PCM to mono and resamples to 16 kHz by
         * picking the nearest earlier sample, with no filtering; e.g. 960 stereo frames at 48000
         * Hz give 320 outputs, output i reading input frame 3i.
         */
        fun convertAudio(pcm: ByteArray, rate: Int, channels: Int): ByteArray {
            val input = pcm.size / (channels * 2)
            if (input == 0) return ByteArray(0)
            val output = (input.toLong() * TARGET_SAMPLE_RATE / rate.toLong()).toInt().coerceAtLeast(1)
            val result = ByteArray(output * 2)
            for (index in 0 until output) {
                val source = (index.toLong() * rate / TARGET_SAMPLE_RATE).toInt().coerceAtMost(input - 1)
                val baseOffset = source * channels * 2
                var value = sample(pcm, baseOffset)
                // Stereo takes the average of left and right in the same frame.
                if (channels == 2) value = (value + sample(pcm, baseOffset + 2)) / 2
                result[index * 2] = value.toByte()
                result[index * 2 + 1] = (value ushr 8).toByte()
            }
            return result
        }

        private fun sample(bytes: ByteArray, offset: Int): Int {
            // Joins two bytes into a signed little-endian 16-bit sample.
            val value = ((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)).toShort()
            return value.toInt()
        }
    }
}
