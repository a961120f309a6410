/*
 * Drives a native Switch core whose video is drawn straight to an Android surface owned by
 * SwitchSurfaceHost, so no pixels are copied into frames. Construction opens the core from ROM,
 * keys and directory paths, then attaches the handle to the host. frame() runs one native slice
 * inside host.render, which runs only while a surface is bound, and returns only the dimensions
 * and the host id. Key presses update LiveButtonState, each slice samples it, and frameCompleted
 * follows a slice that returns true. Save states, reset and frame capture are not offered, and
 * close releases the host before the core.
 */
package com.pelririo.nelkano.adapters.cores

import android.util.Log
import com.pelririo.nelkano.adapters.nativebridge.SwitchNative
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoFrame
import java.io.File

internal class SwitchBackend(
    rom: String,
    keys: String,
    directory: File,
    private val host: SwitchSurfaceHost
) : EngineBackend {
    /**
     * Open must return a nonzero handle, or the check throws before init.
     */
    private var handle = SwitchNative.open(rom, keys, directory.path).also { check(it != 0L) }
    private val buttons = LiveButtonState()

    init {
        try {
            host.attach(handle)
        } catch (failure: Throwable) {
            // If attach fails, the host is closed and any failure from that is added as
            // suppressed, so the attach error is still the one rethrown after the core is
            // released.
            runCatching { host.close() }.onFailure { failure.addSuppressed(it) }
            SwitchNative.close(handle)
            handle = 0L
            throw failure
        }
    }
    /**
     * The empty set matches save, restore and reset throwing below.
     */
    override val capabilities: Set<CoreCapability> = emptySet()

    override fun frame(advance: Boolean): VideoFrame {
        if (advance) {
            // If no surface is ready or the host is closed, the block is skipped and no slice runs
            // on this call.
            host.render {
                if (SwitchNative.runSlice(handle, buttons.sample())) buttons.frameCompleted()
            }
        }
        // copyVideoInfo fills the width at index 0 and the height at index 1.
        val info = IntArray(2).also { SwitchNative.copyVideoInfo(handle, it) }
        return VideoFrame(
            width = info[0].coerceIn(1, 1920),
            height = info[1].coerceIn(1, 1080),
            surface = SurfaceReference(host.id),
        )
    }

    /**
     * Video lives on the surface, so there are no CPU-side pixels to return.
     */
    override fun captureFrame() = null
    override fun setPaused(paused: Boolean) {
        // Held buttons are cleared only when pausing; resuming leaves them as they are.
        if (paused) buttons.clear()
        SwitchNative.setPaused(handle, paused)
    }

    override fun diagnostic(): String {
        val s = SwitchNative.statistics(handle)
        return "backend=nce guestPresentations=${s[0]} hostPresentations=${s[1]} " +
            "elapsedMs=${s[2]} nativeMs=${s[3]} draws=${s[4]} " +
            "virtualNs=${s[5]} slices=${s[6]}"
    }
    override fun key(code: Int, pressed: Boolean) {
        // Maps the app's button codes to the core's controller bit indices.
        val bit = when (code) {
            16 -> 13
            17 -> 15
            18 -> 12
            19 -> 14
            20 -> 0
            21 -> 1
            22 -> 2
            23 -> 3
            24 -> 6
            25 -> 7
            26 -> 11
            27 -> 10
            29 -> 8
            30 -> 9
            else -> return
        }
        buttons.update(bit, pressed)
        Log.d("NelkanoSwitchInput", "key=$code pressed=$pressed")
    }

    override fun save(): ByteArray = throw UnsupportedOperationException("Switch no ofrece estados")
    override fun restore(bytes: ByteArray) =
        throw UnsupportedOperationException("Switch no ofrece estados")
    override fun reset() = throw UnsupportedOperationException("Switch reset requires reopening")

    override fun close() {
        if (handle != 0L) {
            try {
                // The finally block closes the native core and zeroes the handle even if closing
                // the host throws.
                host.close()
            } finally {
                SwitchNative.close(handle)
                handle = 0L
            }
        }
    }
}
