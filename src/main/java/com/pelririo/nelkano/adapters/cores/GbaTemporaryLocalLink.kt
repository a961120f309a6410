/*
 * Wraps a native local-link GBA session handle opened from a LocalLinkStart, turning each emulated
 * step into a 240x160 stereo VideoFrame. The handle is opened at construction and set to 0 by
 * close. An error raised by step, setButton or status is stored in failure rather than thrown.
 * After that, frames stop advancing, keys are ignored and status reports a terminal error. If
 * setup fails, the handle is closed before the error is rethrown.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.GbaLocalLinkNative
import com.pelririo.nelkano.domain.LocalLinkStart
import com.pelririo.nelkano.domain.VideoFrame
import org.json.JSONObject

internal class GbaTemporaryLocalLink(
    rom: String,
    start: LocalLinkStart,
) {
    private var handle = GbaLocalLinkNative.createTemporaryWithDelay(
        rom,
        start.hostState,
        start.guestState,
        start.localRole,
        start.address,
        start.port,
        start.nonce,
        start.rtcEpochSeconds,
        start.delayFrames,
    )
    /**
     * 38400 is 240 × 160 pixels, one ARGB int each.
     */
    private var frame = IntArray(38400)
    private var audioRate = 48_000
    private var failure: String? = null

    init {
        // If reading the first frame or the sample rate fails, the native handle is released here
        // so the thrown constructor does not leave it open.
        try {
            check(handle != 0L)
            frame = GbaLocalLinkNative.frameArgb(handle).also { check(it.size == 38400) }
            audioRate = GbaLocalLinkNative.audioSampleRateHz(handle)
        } catch (error: Throwable) {
            GbaLocalLinkNative.close(handle)
            handle = 0
            throw error
        }
    }

    /**
     * When advance is false, after a failure, or when step returns false, the last stored image is
     * returned with empty audio, a 2 ms poll duration and zero emulated time.
     */
    fun frame(advance: Boolean): VideoFrame {
        var stepped = false
        var audio = EmptyPcm
        if (advance && failure == null) {
            try {
                val step = GbaLocalLinkNative.step(handle)
                if (step) {
                    frame = GbaLocalLinkNative.frameArgb(handle).also { check(it.size == 38400) }
                    audio = GbaLocalLinkNative.drainAudioPcm16(handle)
                }
                stepped = step
            } catch (error: Exception) {
                failure = error.message ?: error::class.java.simpleName
                audio = EmptyPcm
            }
        }
        return VideoFrame(
            width = 240,
            height = 160,
            argb = frame,
            pcm = audio,
            sampleRate = audioRate,
            channels = 2,
            frameDurationNanos =
                if (stepped) FrameNanos else WaitingPollNanos,
            emulatedNanos = if (stepped) FrameNanos else 0,
        )
    }

    fun key(button: Int, pressed: Boolean) {
        // Button changes are dropped once a failure is stored or after close.
        if (failure == null && handle != 0L) {
            try {
                GbaLocalLinkNative.setButton(handle, button, pressed)
            } catch (error: Exception) {
                failure = error.message ?: error::class.java.simpleName
            }
        }
    }

    fun status(): String {
        val value = try {
            JSONObject(GbaLocalLinkNative.status(handle))
        } catch (error: Exception) {
            // Only the first error is kept, so a later status failure does not hide the original
            // cause.
            if (failure == null) {
                failure = error.message ?: error::class.java.simpleName
            }
            JSONObject()
        }
        value.put("temporary", true)
        failure?.let {
            // Mark the status terminal when the emulator itself fails.
            value
                .put("error", it)
                .put("backendError", it)
                .put("terminal", true)
                .put("phase", "error")
                .put("waiting_for_peer", false)
        }
        return value.toString()
    }

    fun detachLocalState(): ByteArray =
        GbaLocalLinkNative.detachLocalState(handle)

    /**
     * The field is cleared before the native close, so a second close returns at once even if the
     * native call throws.
     */
    fun close() {
        if (handle == 0L) return
        val open = handle
        handle = 0
        GbaLocalLinkNative.close(open)
    }

    private companion object {
        val EmptyPcm = ByteArray(0)
        /**
         * About 59.73 frames per second, since 1e9 / 16,742,706 ≈ 59.73.
         */
        const val FrameNanos = 16_742_706L
        const val WaitingPollNanos = 2_000_000L
    }
}
