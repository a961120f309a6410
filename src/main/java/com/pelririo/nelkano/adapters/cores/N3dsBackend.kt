/*
 * Wraps a native 3DS core handle as an EngineBackend. The constructor creates the handle, loads
 * the keys and the ROM, and attaches the handle to the surface host; close releases both. Each
 * frame runs inside host.render, converts guest clock ticks into emulated nanoseconds, and returns
 * a VideoFrame that references the host surface instead of carrying pixels, along with drained PCM
 * audio and any pending keyboard or Mii prompt. lastDeviceTicks is the timing baseline shared by
 * frame, setPaused, restore and reset; the last three clear it so the next frame measures from a
 * fresh reading.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.N3dsNative
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.RuntimeChoice
import com.pelririo.nelkano.domain.RuntimePrompt
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.io.File

class N3dsBackend(
    rom: String,
    private val directory: File,
    private val host: N3dsSurfaceHost,
    contentKeys: File,
) : EngineBackend {
    override val capabilities = setOf(
        CoreCapability.SAVE_STATES, CoreCapability.DUAL_SCREEN,
        CoreCapability.TOUCH_INPUT, CoreCapability.RESET,
    )
    override val ownerFrameContextAllowed = true
    /**
     * create returns 0 on failure, and init checks for that before any other native call uses the
     * handle.
     */
    private var handle = N3dsNative.create(directory.path, 1, 1, 2, true)
    private val surface = SurfaceReference(host.id)
    /**
     * The pixel arrays are empty because frames from frame() point at the shared surface; these
     * screens only give the top 400x240 and bottom 320x240 sizes.
     */
    private val surfaceScreens = listOf(VideoScreen(400, 240, IntArray(0)), VideoScreen(320, 240, IntArray(0)))
    /**
     * The lambda returns false once the handle is zeroed, so camera deliveries after close or a
     * failed init fail in N3dsCameraPort.deliver.
     */
    override val cameraPort: CoreCameraPort = N3dsCameraPort { port, width, height, argb ->
        handle != 0L && N3dsNative.setCameraFrame(handle, port, width, height, argb)
    }
    /**
     * Null means there is no baseline, so the next advancing frame reads the current ticks before
     * running.
     */
    private var lastDeviceTicks: Long? = null
    private val sampleRate: Int

    init {
        try {
            check(handle != 0L) { "Error 3DS" }
            N3dsNative.setContentKeysDirectory(handle, contentKeys.path)
            check(N3dsNative.loadRom(handle, rom)) { N3dsNative.lastError(handle) }
            sampleRate = N3dsNative.audioSampleRateHz(handle)
            host.attach(handle)
        } catch (failure: Throwable) {
            host.close()
            if (handle != 0L) N3dsNative.destroy(handle)
            handle = 0L
            throw failure
        }
    }

    override fun frame(advance: Boolean): VideoFrame {
        // Stays 0 when advance is false and becomes null when a tick reading is negative or the
        // counter went backwards.
        var elapsed: Long? = 0L
        host.render {
            if (!advance) return@render
            val previousDeviceTicks = lastDeviceTicks ?: N3dsNative.deviceTicks(handle)
            val requested = N3dsNative.runFrame(handle)
            // For example, a step of 4_468_531 ticks gives about 16_666_666 ns, roughly one
            // sixtieth of a second.
            val deviceTicks = N3dsNative.deviceTicks(handle)
            // A negative reading counts as invalid and leaves no baseline for the next frame.
            val nextDeviceTicks = deviceTicks.takeIf { it >= 0 }
            lastDeviceTicks = nextDeviceTicks
            // Ticks del reloj guest (268 111 856 Hz) convertidos a nanosegundos.
            elapsed = previousDeviceTicks
                .takeIf { it >= 0 && deviceTicks >= it }
                ?.let { ((deviceTicks - it) * 1_000_000_000.0 / 268_111_856.0).toLong() }
            // A zero result is accepted when the guest clock advanced and the core reports no
            // error.
            val autonomousSleep = requested == 0 &&
                previousDeviceTicks >= 0 && nextDeviceTicks != null && nextDeviceTicks > previousDeviceTicks &&
                N3dsNative.lastError(handle).isBlank()
            // A pending prompt means the core is waiting for an answer, so a non-positive result
            // is not an error then; otherwise emulation stops with the core's error text or a
            // default message.
            if (requested <= 0 && !autonomousSleep && prompt() == null) {
                error(N3dsNative.lastError(handle).ifBlank { "El core 3DS ha detenido la ejecución" })
            }
        }
        // Audio is drained only when the core ran, so non-advancing frames carry an empty buffer.
        val audio = if (advance) N3dsNative.drainAudioPcm16(handle) else ByteArray(0)
        val request = prompt()
        return VideoFrame(400, 480, pcm = audio, sampleRate = sampleRate, screens = surfaceScreens,
            surface = surface, prompt = request, emulatedNanos = elapsed)
    }

    override fun captureFrame(): VideoFrame? = host.capture {
        val top = IntArray(400 * 240)
        val bottom = IntArray(320 * 240)
        // Returns null from the capture when the native copy fails.
        if (!N3dsNative.copyFramesArgb(handle, top, bottom)) return@capture null
        // Starts opaque black so the side bands left by the narrower bottom screen stay black.
        val composed = IntArray(400 * 480) { 0xFF000000.toInt() }
        top.copyInto(composed)
        // Each bottom row is centred with 40 pixels on each side; for example, row 0 starts at
        // index 96_040 (240 * 400 + 40).
        for (y in 0 until 240) bottom.copyInto(composed, (y + 240) * 400 + 40, y * 320, y * 320 + 320)
        VideoFrame(400, 480, argb = composed,
            screens = listOf(VideoScreen(400, 240, top), VideoScreen(320, 240, bottom)),
            surface = SurfaceReference(host.id), emulatedNanos = 0L)
    }
    override fun setPaused(paused: Boolean) {
        // La dilatación de una pausa no debe aparecer como tiempo del juego al reanudar.
        lastDeviceTicks = null
        // Centres the circle pad on pause so no stick deflection stays held while paused.
        if (paused) N3dsNative.setCirclePad(handle, 0, 0)
    }
    private fun prompt(): RuntimePrompt? {
        // Keyboard requests must have exactly 11 fields. The count (clamped to 1..3) takes labels
        // from fields 8 to 10; empty ones default to "Aceptar" for the last and "Cancelar"
        // otherwise, so count 2 gives 0 "Cancelar" and 1 "Aceptar". Field 3 is clamped to
        // 1..65_535.
        N3dsNative.keyboardRequest(handle)?.takeIf { it.size == 11 }?.let { request ->
            val count = request[4].toInt().coerceIn(1, 3)
            return RuntimePrompt(request[0].toLong(), "keyboard",
                request[5].ifBlank { "Introducir texto" },
                (0 until count).map {
                    RuntimeChoice(it, request[8 + it].ifBlank { if (it == count - 1) "Aceptar" else "Cancelar" })
                },
                request[6], request[7], request[3].toInt().coerceIn(1, 65_535), request[1] == "2", request[2] != "0")
        }
        N3dsNative.miiRequest(handle)?.takeIf { it.size == 4 }?.let { request ->
            val mask = request[2].toInt()
            val choices = buildList {
                // Bits 0 to 5 of the mask enable guest slots; for example, mask 5 offers "Invitado
                // A" and "Invitado C". Choice 6 is cancel.
                for (slot in 0..5) if (mask and (1 shl slot) != 0) add(RuntimeChoice(slot, "Invitado ${'A' + slot}"))
                if (request[3] != "0") add(RuntimeChoice(6, "Cancelar"))
            }
            return RuntimePrompt(request[0].toLong(), "mii", request[1].ifBlank { "Elige un Mii" }, choices)
        }
        // Keyboard requests are checked before Mii ones, so each call reports at most one prompt.
        return null
    }
    override fun answer(value: RuntimeAnswer) {
        val error = when (value.kind) {
            "keyboard" -> N3dsNative.submitKeyboard(handle, value.requestId, value.choice, value.text)
            "mii" -> N3dsNative.submitMii(handle, value.requestId, value.choice)
            else -> throw IllegalStateException("Respuesta desconocida")
        }
        // The native submit returns null on acceptance or an error text, which is raised as an
        // IllegalStateException.
        check(error == null) { "La respuesta no cumple los requisitos del juego: $error" }
    }
    override fun key(code: Int, pressed: Boolean) {
        // Codes with no button bit are ignored.
        n3dsButtonBit(code)?.let { N3dsNative.setButton(handle, it, pressed) }
    }
    override fun primaryStick(x: Float, y: Float) {
        // Axes are clamped to -1..1 and scaled by 154, so 0.5 sends 77.
        N3dsNative.setCirclePad(handle, n3dsCircleAxis(x), n3dsCircleAxis(y))
    }
    override fun touch(x: Int, y: Int, pressed: Boolean) = N3dsNative.setTouch(handle, x, y, pressed)
    override fun save(): ByteArray {
        // Native save and load work through a file, so the bytes pass through this staging file,
        // which is deleted in finally whether the call succeeds or fails.
        val staging = File(directory, "transfer.state")
        try {
            check(N3dsNative.saveState(handle, staging.path))
            return staging.readBytes()
        } finally { staging.delete() }
    }
    override fun restore(bytes: ByteArray) {
        // A restored state carries its own tick count, so the baseline is dropped.
        lastDeviceTicks = null
        val staging = File(directory, "transfer.state")
        try {
            staging.writeBytes(bytes)
            check(N3dsNative.loadState(handle, staging.path)) { N3dsNative.lastError(handle) }
        } finally { staging.delete() }
    }
    override fun reset() {
        lastDeviceTicks = null
        N3dsNative.reset(handle)
    }
    override fun close() {
        // Returns early when the backend is already closed, so repeated close calls do nothing.
        if (handle == 0L) return
        host.close()
        N3dsNative.destroy(handle)
        handle = 0L
    }
}
