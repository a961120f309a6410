/*
 * Wraps a native SNES core handle: it opens the core from a ROM path, optionally loads save RAM,
 * and then on each frame runs the core and packs the ARGB pixels, audio and timing into a
 * VideoFrame. Input is kept as one bitmask of held buttons, and the whole mask is sent to the core
 * on every change. The handle is set to 0 on close and when construction fails, and save and
 * restore refuse to run on a zero handle.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.SnesNative
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.VideoFrame

class SnesBackend(rom: String, ram: ByteArray?) : EngineBackend {

    /**
     * A zero handle from open fails the check with IllegalStateException, so construction stops
     * before init runs.
     */
    private var handle = SnesNative.open(rom).also { check(it != 0L) }
    private var mask = 0

    init {
        try {
            if (ram != null) {
                SnesNative.loadRam(handle, ram)
            }
        } catch (failure: Throwable) {
            // If loading RAM fails, the caller never receives an object it could close, so the
            // native handle is released here before the failure is rethrown.
            SnesNative.close(handle)
            handle = 0L
            throw failure
        }
    }
    override val capabilities = setOf(
        CoreCapability.PERSISTENT_SAVES,
        CoreCapability.RESET,
        CoreCapability.SAVE_STATES
    )

    override fun frame(advance: Boolean): VideoFrame {
        // When not advancing, the core does not run, ticks is 0 and pcm is empty, but the current
        // pixels are still read so the last frame can be redrawn.
        val ticks = if (advance) SnesNative.runFrame(handle) else 0L
        return VideoFrame(
            256,
            224,
            argb = SnesNative.frameArgb(handle),
            pcm = if (advance) SnesNative.audio(handle) else ByteArray(0),
            sampleRate = SnesNative.sampleRate(handle),
            frameDurationNanos = SnesNative.frameDurationNanos(handle),
            emulatedNanos = ticks
        )
    }

    override fun key(code: Int, pressed: Boolean) {
        // Maps the app's button codes to the core's joypad bit indices.
        val bit = when (code) {
            16 -> 4
            17 -> 5
            18 -> 6
            19 -> 7
            20 -> 8
            21 -> 0
            22 -> 9
            23 -> 1
            24 -> 10
            25 -> 11
            26 -> 2
            27 -> 3
            else -> return
        }
        // Only the mapped bit changes; for example, mask 0 with code 16 pressed sets bit 4 and
        // gives 16, and releasing it clears the mask back to 0.
        mask = if (pressed) mask or (1 shl bit) else mask and (1 shl bit).inv()
        SnesNative.buttons(handle, mask)
    }

    override fun save(): ByteArray {
        check(handle != 0L)
        return SnesNative.save(handle)
    }
    override fun restore(bytes: ByteArray) {
        check(handle != 0L)
        SnesNative.restore(handle, bytes)
        // Clearing the mask and sending it again stops buttons that were held before the restore
        // from staying pressed in the restored state.
        mask = 0
        SnesNative.buttons(handle, mask)
    }

    override fun battery() = SnesNative.ram(handle)
    override fun reset() = SnesNative.reset(handle)
    override fun close() {
        if (handle != 0L) SnesNative.close(handle)
        handle = 0L
    }
}
