/*
 * Defines what an emulation core gives the host: input delivery, frame production, state save and
 * restore, and reset. An implementer must supply five members: the single-player key,
 * frame(advance), save, restore and reset. Every other member has a default, which is a no-op,
 * null, an empty value, an Unsupported port object or an UnsupportedOperationException. The
 * budgeted frame and captureFrame both end up in frame(advance), so overriding that method alone
 * changes all three.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreKeyboardPort
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.FrameBudget
import com.pelririo.nelkano.domain.GameCubePad
import com.pelririo.nelkano.domain.GameTextInput
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.RealtimePcmSource
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.UnsupportedCoreCameraPort
import com.pelririo.nelkano.domain.UnsupportedCoreGraphicsPort
import com.pelririo.nelkano.domain.UnsupportedCoreModPort
import com.pelririo.nelkano.domain.UnsupportedCoreTimelinePort
import com.pelririo.nelkano.domain.VideoFrame
import java.io.IOException
import java.security.NoSuchAlgorithmException

interface EngineBackend {
    fun key(code: Int, pressed: Boolean)
    // Only player 0 is routed by default; other players may only send releases.
    fun key(player: Int, code: Int, pressed: Boolean) {
        // A press from a player other than 0 fails require with IllegalArgumentException. For
        // example, key(1, 5, true) throws, while key(1, 5, false) is dropped without reaching the
        // core.
        if (player == 0) key(code, pressed) else require(!pressed)
    }
    fun primaryStick(x: Float, y: Float) {}
    fun touch(x: Int, y: Int, pressed: Boolean) {}
    /**
     * Unlike the input defaults above it, this throws rather than ignoring the call, so callers
     * must be ready for UnsupportedOperationException.
     */
    fun textInput(value: GameTextInput): Unit = throw UnsupportedOperationException("Text input unavailable")
    val keyboardPort: CoreKeyboardPort? get() = null
    fun frame(advance: Boolean): VideoFrame
    /**
     * The budget is ignored by default, and the call renders exactly as frame(advance) does.
     */
    fun frame(advance: Boolean, budget: FrameBudget): VideoFrame = frame(advance)
    /**
     * The default passes false, so capturing returns a frame without advancing emulation.
     */
    fun captureFrame(): VideoFrame? = frame(false)
    fun presentation(composed: Boolean) {}
    fun save(): ByteArray
    fun restore(bytes: ByteArray)
    fun reset()
    val cameraPort: CoreCameraPort get() = UnsupportedCoreCameraPort
    val graphicsPort: CoreGraphicsPort get() = UnsupportedCoreGraphicsPort
    val modPort: CoreModPort get() = UnsupportedCoreModPort
    val timelinePort: CoreTimelinePort get() = UnsupportedCoreTimelinePort
    fun setPaused(paused: Boolean) {}
    fun answer(value: RuntimeAnswer) {}
    /**
     * Each media and probe default throws with its own message string, so a caller can tell the
     * three failures apart.
     */
    fun replaceMedia(slot: String, bytes: ByteArray): Unit = throw UnsupportedOperationException("native-media-replacement-unavailable")
    fun changeMedia(slot: String, contentId: String?): Unit = throw UnsupportedOperationException("native-media-unavailable")
    /**
     * The checked exceptions are declared so that overriding probes may throw them to Java
     * callers.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun probe(operation: String, payload: String): String = throw UnsupportedOperationException("runtime-probe-unavailable")
    fun battery(): ByteArray? = null
    fun gameCubePads(pads: List<GameCubePad>) {}
    fun releaseGameCubePads() {}
    fun media(): List<NativeMediaSlot> = emptyList()
    fun diagnostic(): String = ""
    /**
     * The getter builds a new set on each access.
     */
    val capabilities: Set<CoreCapability> get() =
        setOf(CoreCapability.SAVE_STATES, CoreCapability.RESET, CoreCapability.PERSISTENT_SAVES)
    val supportsGameCubePads: Boolean get() = false
    val localLink: LocalLinkBackend? get() = null
    val sharedConsole: SharedConsoleBackend? get() = null
    val realtimePcmSource: RealtimePcmSource? get() = null
    val diagnosticHostWaitsAllowed: Boolean get() = false
    val ownerFrameContextAllowed: Boolean get() = false
    fun close() = Unit
}
