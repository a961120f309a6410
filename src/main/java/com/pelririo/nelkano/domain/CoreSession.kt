/*
 * Defines what a running core session offers to callers: its lifecycle (resume, pause, close),
 * video frames, input, save state, and optional ports for graphics, mods, camera and linking. Only
 * eight members have no default: reference, resume, pause, frame(), key(code, pressed), save,
 * restore and close. The other members fall back to null, empty collections, Unsupported port
 * objects, no-op bodies or thrown UnsupportedOperationException, so an implementation overrides
 * just what it supports. Callers should check capabilities and nullable ports, or expect those
 * exceptions.
 */
package com.pelririo.nelkano.domain

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

interface CoreSession {
    val reference: SessionReference
    val frameContext: CoroutineContext get() = EmptyCoroutineContext
    val nativePlayerProfile: NativePlayerProfile? get() = null
    /**
     * Advertises only SAVE_STATES by default, which holds because save and restore are abstract
     * and so every implementation provides them.
     */
    val capabilities: Set<CoreCapability> get() = setOf(CoreCapability.SAVE_STATES)
    suspend fun resume()
    suspend fun pause()
    suspend fun frame(): VideoFrame
    /**
     * The default drops the budget and delegates to the plain frame() overload.
     */
    suspend fun frame(budget: FrameBudget): VideoFrame = frame()
    suspend fun primaryStick(x: Float, y: Float) { }
    suspend fun touch(x: Int, y: Int, pressed: Boolean) { }
    suspend fun setVolume(percent: Int) { }
    val graphicsPort: CoreGraphicsPort get() = UnsupportedCoreGraphicsPort
    open suspend fun presentation(composed: Boolean) { }
    val modPort: CoreModPort get() = UnsupportedCoreModPort
    val timelinePort: CoreTimelinePort get() = UnsupportedCoreTimelinePort
    /**
     * Wraps the bytes from save(), so capture works for any core without an override.
     */
    open suspend fun captureSave(): CapturedSave = CapturedSave(save())
    val cameraPort: CoreCameraPort get() = UnsupportedCoreCameraPort
    suspend fun captureFrame(): VideoFrame? = null
    suspend fun gameCubePads(pads: List<GameCubePad>) { }
    val supportsGameCubePads: Boolean get() = false
    val sharedConsole: CoreSharedConsole? get() = null
    val keyboardPort: CoreKeyboardPort? get() = null
    val realtimePcmSource: RealtimePcmSource? get() = null
    val localLink: CoreLocalLink? get() = null
    val binding: CoreBinding? get() = null
    suspend fun key(code: Int, pressed: Boolean)
    /**
     * Single-player default: a player other than 0 makes require throw IllegalArgumentException,
     * so key(1, code, true) fails. Player 0 forwards to key(code, pressed).
     */
    suspend fun key(player: Int, code: Int, pressed: Boolean) {
        require(player == 0)
        key(code, pressed)
    }
    suspend fun save(): ByteArray
    suspend fun restore(bytes: ByteArray)
    suspend fun reset(): Unit = throw UnsupportedOperationException("Reset unavailable")
    suspend fun close()
    suspend fun textInput(value: GameTextInput): Unit = throw UnsupportedOperationException("Text input unavailable")
    val nativeOptions: List<NativeOptionDescriptor> get() = emptyList()
    val nativeOptionValues: Map<String, String> get() = emptyMap()
    /**
     * The short codes in these messages tell the failing feature apart when the exception is
     * caught.
     */
    suspend fun option(id: String, value: String): Unit = throw UnsupportedOperationException("native-options-unavailable")
    val nativeControls: List<NativeControlDescriptor> get() = emptyList()
    suspend fun input(port: String, control: String, value: Double): Unit =
        throw UnsupportedOperationException("native-input-unavailable")
    suspend fun media(): List<NativeMediaSlot> = emptyList()
    suspend fun changeMedia(slot: String, contentId: String): Unit =
        throw UnsupportedOperationException("native-media-unavailable")
    suspend fun replaceMedia(slot: String, bytes: ByteArray): Unit =
        throw UnsupportedOperationException("native-media-replacement-unavailable")
    val nativeResources: List<NativeResourceDescriptor> get() = emptyList()
    suspend fun probe(operation: String, payload: String): String =
        throw UnsupportedOperationException("runtime-probe-unavailable")
    suspend fun diagnostic(): String = ""
    suspend fun answer(value: RuntimeAnswer) { }
}
