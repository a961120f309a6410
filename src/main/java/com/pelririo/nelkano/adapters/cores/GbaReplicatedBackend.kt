/*
 * Runs a paired GBA session through a native link handle and exposes it as an EngineBackend that
 * can only be played, not saved. The handle is created during construction. It is used by frame,
 * key and the status helpers, and cleared by close, and a zero handle marks the backend as closed.
 * Each frame and each failure may write a JSON status file that merges the native status with
 * local fields. Snapshots, restore and reset always throw.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.GbaLocalLinkNative
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.UnsupportedCoreModPort
import com.pelririo.nelkano.domain.VideoFrame

import org.json.JSONArray
import org.json.JSONObject

internal class GbaReplicatedBackend(
    private val config: GbaReplicatedConfig,
    private val released: () -> Unit,
) : EngineBackend {
    /**
     * These fields hold the latest errors, which are reported in statusJson as JSON null when
     * absent.
     */
    private var lastFailure: String? = null
    private var statusWriteError: String? = null
    private var lastStatusNanos = 0L
    override val capabilities = emptySet<CoreCapability>()
    override val modPort: CoreModPort = UnsupportedCoreModPort
    /**
     * The handle is created in the property initializer, which runs before init checks it for
     * zero.
     */
    private var handle: Long = GbaLocalLinkNative.create(
        config.rom.path,
        config.state,
        config.setupText,
        config.role,
        config.address,
        config.port,
        config.nonce,
    )
    /**
     * Starts as a full 240×160 opaque-black buffer and is replaced only by frames of the right
     * size.
     */
    private var pixels = IntArray(240 * 160) { 0xFF000000.toInt() }

    init {
        check(handle != 0L) { "GBA link QA creation failed" }
        try {
            pixels = GbaLocalLinkNative.frameArgb(handle).also { check(it.size == 240 * 160) }
            writeStatus(force = true)
        } catch (failure: Throwable) {
            // If setup fails, the handle is closed and zeroed before the error propagates, so no
            // native session is left open.
            try {
                GbaLocalLinkNative.close(handle)
            } finally {
                handle = 0L
            }
            throw failure
        }
    }

    override fun frame(advance: Boolean): VideoFrame {
        check(handle != 0L)
        var advanced = false
        try {
            // step runs only when advance is requested, and the frame counts as advanced only if
            // step returns true.
            advanced = advance && GbaLocalLinkNative.step(handle)
            if (advanced) {
                pixels = GbaLocalLinkNative.frameArgb(handle).also { check(it.size == 240 * 160) }
            }
            writeStatus()
            // A frame that did not advance reuses the last pixels, carries no PCM and zero
            // emulated time, and reports the shorter waiting poll duration.
            return VideoFrame(
                width = 240,
                height = 160,
                argb = pixels,
                pcm = if (advanced) GbaLocalLinkNative.drainAudioPcm16(handle) else EmptyPcm,
                sampleRate = GbaLocalLinkNative.audioSampleRateHz(handle),
                frameDurationNanos = if (advanced) FrameNanos else WaitingPollNanos,
                emulatedNanos = if (advanced) FrameNanos else 0L,
            )
        } catch (failure: Throwable) {
            // The failure is recorded and written out at once, skipping the throttle, and then
            // rethrown to the caller.
            lastFailure = failure.message ?: failure::class.java.simpleName
            writeStatus(force = true)
            throw failure
        }
    }

    override fun key(code: Int, pressed: Boolean) {
        // Key events after close are ignored, and so are codes with no mapping.
        val current = handle.takeIf { it != 0L } ?: return
        // Maps the app's key codes onto the native GBA button indices.
        val button = when (code) {
            20 -> 0
            21 -> 1
            26 -> 2
            27 -> 3
            19 -> 4
            18 -> 5
            16 -> 6
            17 -> 7
            25 -> 8
            24 -> 9
            else -> return
        }
        GbaLocalLinkNative.setButton(current, button, pressed)
    }

    override fun diagnostic(): String = statusJson().toString()

    override fun save(): ByteArray = throw UnsupportedOperationException("Paired QA snapshots are unavailable")

    override fun restore(bytes: ByteArray): Unit = throw UnsupportedOperationException("Paired QA restore is unavailable")

    override fun battery(): ByteArray? = null

    override fun reset(): Unit = throw UnsupportedOperationException("Reopen the paired QA session to restart")

    override fun close() {
        // Calling close a second time does nothing.
        if (handle == 0L) return
        // The final status is written while the handle is still valid, with closed set to true.
        writeStatus(force = true, closed = true)
        // The handle is zeroed before the native close, so the backend counts as closed even if
        // that call throws. released runs in either case.
        val current = handle.also { handle = 0L }
        try {
            GbaLocalLinkNative.close(current)
        } finally {
            released()
        }
    }

    /**
     * Local fields are put after the native status is parsed, so they replace any native keys with
     * the same names.
     */
    private fun statusJson(closed: Boolean = false): JSONObject = JSONObject(
        GbaLocalLinkNative.status(handle),
    )
        .put("host", "Nelkano native player")
        .put("width", 240)
        .put("height", 160)
        .put("visibleRole", config.role)
        .put("capabilities", JSONArray())
        .put("canSave", false)
        .put("closed", closed)
        .put("inputHashes", JSONObject(config.hashes))
        .put("backendError", lastFailure ?: JSONObject.NULL)
        .put("statusWriteError", statusWriteError ?: JSONObject.NULL)

    private fun writeStatus(force: Boolean = false, closed: Boolean = false) {
        val destination = config.statusFile ?: return
        val now = System.nanoTime()
        // Unforced writes happen at most once per second.
        if (!force && now - lastStatusNanos < 1_000_000_000L) return
        lastStatusNanos = now
        try {
            destination.writeText(statusJson(closed).toString(), Charsets.UTF_8)
            statusWriteError = null
        } catch (failure: Exception) {
            // Write errors are stored instead of thrown, and because the file is built before this
            // field changes, each write carries the previous attempt's error.
            statusWriteError = failure.message ?: failure::class.java.simpleName
        }
    }

    private companion object {
        const val FrameNanos = 16_742_706L
        const val WaitingPollNanos = 2_000_000L
        val EmptyPcm = ByteArray(0)
    }
}
