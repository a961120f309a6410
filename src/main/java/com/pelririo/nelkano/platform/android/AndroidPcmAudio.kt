/*
 * Plays 16-bit PCM from a SessionPcmTransport through an Android AudioTrack, with the transport's
 * play call running on one dedicated worker thread. The constructor hands transport.play a Device
 * object that the transport drives: open builds a track, write feeds it, and volume, flush,
 * qaSnapshot and close act on whatever track is current. Playback starts only after enough frames
 * are buffered. Each open or flush resets the frame accounting and bumps an epoch so QA snapshots
 * from different track generations can be told apart. Closing the outer object cancels the scope
 * and shuts the worker down.
 */
package com.pelririo.nelkano.platform.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Build
import com.pelririo.nelkano.application.PcmDeviceQaSnapshot
import com.pelririo.nelkano.application.PcmPlaybackHeadCounter
import com.pelririo.nelkano.application.SessionPcmTransport
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AndroidPcmAudio(transport: SessionPcmTransport) : AutoCloseable {
    /**
     * A single-thread executor runs the playback coroutine on one named thread.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "Nelkano-Audio") }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + worker)
    /**
     * Makes close idempotent, so a second call does nothing.
     */
    private var stopped = false

    init {
        scope.launch {
            transport.play(object : SessionPcmTransport.Device {
                private var track: AudioTrack? = null
                // -1 means no volume has been set on the current track, so the first valid percent
                // is always applied.
                private var appliedVolume = -1
                private var playing = false
                private var deviceEpoch = 0L
                private var rate = 0
                private var channels = 0
                private var acceptedFrames = 0L
                private var firstWriteNanos: Long? = null
                private var firstPlayNanos: Long? = null
                private var prefillFrames = 0L
                // Frames that must be accepted before play() is called.
                private var prefillTarget = 1
                private var head = PcmPlaybackHeadCounter()

                private fun resetAccounting() {
                    acceptedFrames = 0
                    firstWriteNanos = null
                    firstPlayNanos = null
                    prefillFrames = 0
                    head = PcmPlaybackHeadCounter()
                    // The epoch changes on every reset, so counters in snapshots with different
                    // epochs are not comparable.
                    deviceEpoch++
                }

                override fun open(sampleRate: Int, channels: Int) {
                    // Any previous track is released first; inputs are clamped, so 4000 Hz becomes
                    // 8000 and 6 channels become 2.
                    close(); val rate = sampleRate.coerceIn(8_000, 192_000); val channelCount = channels.coerceIn(1, 2)
                    this.rate = rate; this.channels = channelCount
                    val channelMask = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                    val minimum = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
                    val bytes = pcmBufferSizeBytes(minimum, rate, channelCount)
                    track = AudioTrack.Builder()
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                        .setAudioFormat(AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                        .setBufferSizeInBytes(bytes)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                    // The prefill target is 20 ms of frames, capped by the track's actual buffer:
                    // at 48000 Hz it is 960 frames unless the buffer holds fewer.
                    resetAccounting(); prefillTarget = minOf(track!!.bufferSizeInFrames, max(1, rate / 50))
                    // On API 31 and later the track's own start threshold uses the same target.
                    if (Build.VERSION.SDK_INT >= 31) track!!.setStartThresholdInFrames(prefillTarget)
                }

                override fun volume(percent: Int) {
                    val value = percent.coerceIn(0, 100)
                    // Volume sent before open is dropped, not remembered.
                    val device = track ?: return
                    if (appliedVolume != value) {
                        device.setVolume(value / 100f)
                        appliedVolume = value
                    }
                }

                // A non-blocking write may accept fewer bytes than offered; the count is returned
                // so the caller can resend the rest.
                override fun write(bytes: ByteArray, offset: Int, length: Int): Int {
                    val device = checkNotNull(track)
                    val accepted = device.write(bytes, offset, length, AudioTrack.WRITE_NON_BLOCKING)
                    check(accepted >= 0) { "AudioTrack PCM write failed: $accepted" }
                    // One frame is channels * 2 bytes, so in stereo 1000 accepted bytes count as
                    // 250 frames.
                    check(accepted % (channels * 2) == 0) { "AudioTrack returned a partial sample frame" }; if (accepted > 0) {
                        if (firstWriteNanos == null) firstWriteNanos = System.nanoTime(); acceptedFrames += accepted / (channels * 2)
                        // Playback starts once the running total reaches the target, and
                        // prefillFrames records the total at that moment.
                        if (!playing && acceptedFrames >= prefillTarget) { prefillFrames = acceptedFrames; device.play(); playing = true; firstPlayNanos = System.nanoTime() }
                    }
                    return accepted
                }

                // Pausing and flushing drops buffered audio and resets accounting, so later writes
                // must prefill again before playback resumes.
                override fun flush() { track?.run { pause(); flush(); resetAccounting() }; playing = false }

                override fun qaSnapshot(): PcmDeviceQaSnapshot? {
                    val device = track ?: return null
                    // Wraps each track query so that a failure names the query that threw.
                    fun <T> checked(name: String, block: () -> T): T = try { block() } catch (failure: Exception) { throw IllegalStateException("AudioTrack QA $name failed: $failure", failure) }
                    check(checked("state") { device.state } == AudioTrack.STATE_INITIALIZED) { "AudioTrack QA track is not initialized" }
                    // The head position is a signed 32-bit int; masking gives its unsigned value,
                    // which the counter uses to track wraps and discontinuities.
                    val head = this.head.sample(checked("playbackHeadPosition") { device.playbackHeadPosition.toLong() and 0xffff_ffffL })
                    val timestamp = AudioTimestamp()
                    val hasTimestamp = checked("getTimestamp") { device.getTimestamp(timestamp) }
                    val routedDeviceId = checked("routedDevice") { device.routedDevice?.id }
                    val bufferFrames = checked("bufferSizeInFrames") { device.bufferSizeInFrames }
                    // underrunCount needs API 24; older versions report -1.
                    val underruns = if (Build.VERSION.SDK_INT >= 24) checked("underrunCount") { device.underrunCount } else -1
                    val playState = checked("playState") { device.playState }
                    return PcmDeviceQaSnapshot(System.nanoTime(), Build.VERSION.SDK_INT, deviceEpoch, routedDeviceId, rate, channels,
                        bufferFrames, acceptedFrames, head, this.head.wraps, this.head.discontinuities, underruns, playState,
                        firstWriteNanos, firstPlayNanos, prefillFrames, if (hasTimestamp) timestamp.framePosition else null,
                        if (hasTimestamp) timestamp.nanoTime else null, hasTimestamp)
                }

                override fun close() {
                    // The field is cleared before teardown, and each teardown step is wrapped in
                    // runCatching so a failing pause or flush does not skip release.
                    val old = track; track = null; playing = false; appliedVolume = -1
                    old?.let { runCatching { it.pause() }; runCatching { it.flush() }; runCatching { it.release() } }
                }
            })
        }
    }

    /**
     * Cancels the playback coroutine, then closes the dispatcher's executor.
     */
    override fun close() { if (stopped) return; stopped = true; scope.cancel(); worker.close() }
}
