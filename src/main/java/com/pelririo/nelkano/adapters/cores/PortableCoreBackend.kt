/*
 * Wraps a native PSP or GameCube emulator core, chosen by the psp flag, behind EngineBackend, and
 * turns each native frame call into a VideoFrame with pixels, audio, sample rate, an optional
 * keyboard prompt and, for PSP, a measured speed. The native handle is opened at construction and
 * passed to every PortableCoresNative call; close sets it to 0L, after which the methods that
 * check it fail. For GameCube the last published image is kept so that frames with no fresh image
 * can reuse it; restore, reset and close discard it. The memory card, pad input and graphics
 * settings reach the core through the same handle.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.PortableCoresNative
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreGraphicsCapabilities
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreTexture
import com.pelririo.nelkano.domain.GameCubePad
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.RuntimeChoice
import com.pelririo.nelkano.domain.RuntimePrompt
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.json.JSONObject

internal class PortableCoreBackend(
    psp: Boolean,
    path: String,
    data: File,
    private val gameCubeCardEnabled: Boolean = false,
    initialCard: ByteArray? = null,
) : EngineBackend {
    /**
     * PERSISTENT_SAVES is listed for PSP, or for GameCube only when a memory card is enabled;
     * battery() returns data only in that card case.
     */
    override val capabilities = if (psp || gameCubeCardEnabled)
        setOf(CoreCapability.RESET, CoreCapability.PERSISTENT_SAVES, CoreCapability.SAVE_STATES)
    else setOf(CoreCapability.RESET, CoreCapability.SAVE_STATES)
    /**
     * Opened eagerly; if any step of init below throws, this handle is closed and zeroed before
     * the error is rethrown.
     */
    private var handle = PortableCoresNative.open(psp, path, data.path)
    private val gamecube = !psp
    /**
     * Last fresh GameCube image, reused when gameCubeFrame returns null; it is cleared whenever
     * the core state is replaced or closed.
     */
    private var gameCubePixels: IntArray? = null
    /**
     * gameCubePads compares new input against this list, so unchanged input is not sent again.
     */
    private var physicalPads = GameCubePad.disconnected
    override val supportsGameCubePads: Boolean
    override val graphicsPort: CoreGraphicsPort

    init {
        try {
            // The card is mounted before frame retention and pads are set up; initialCard may be
            // null.
            if (gameCubeCardEnabled) PortableCoresNative.gameCubeMountCard(handle, initialCard)
            if (gamecube) {
                // If the native library lacks frame retention, the UnsatisfiedLinkError is
                // swallowed and construction goes on.
                try {
                    PortableCoresNative.gameCubeRetainFrames(handle)
                } catch (_: UnsatisfiedLinkError) {
                }
            }
            // Pads are supported only with a card-enabled core whose library exports the pad call;
            // the initial disconnected pads serve as the probe. The && short-circuits, so nothing
            // is sent when the card is off.
            supportsGameCubePads = gameCubeCardEnabled && try {
                sendGameCubePads(physicalPads)
                true
            } catch (_: UnsatisfiedLinkError) {
                false
            }
        } catch (error: Throwable) {
            // A failure while closing is attached as suppressed, so the original error remains the
            // one thrown.
            try {
                PortableCoresNative.close(handle)
            } catch (closeError: Throwable) {
                error.addSuppressed(closeError)
            }
            handle = 0L
            throw error
        }
        // Each method reads handle when it is called, so after close every one of them fails its
        // check.
        graphicsPort = object : CoreGraphicsPort {
            override suspend fun capabilities(): CoreGraphicsCapabilities = if (psp) CoreGraphicsCapabilities(
                resolutionScales = listOf(1),
                textures = true,
                limitations = listOf(
                    "PSP host software texture raster at native resolution; guest VRAM/readbacks/states remain original.",
                    "HD replacement drains GPU work and uses scalar software raster; base-level replacement without a generated mip pyramid.",
                    "Texture IDs hash original format/dimensions/row layout/mip0 bytes and palette; discovery begins on textureIds, at most 512 identities.",
                    "Up to 64 replacements, 2048x2048 each, 128 MiB total; integer uniform texture scales only.",
                ),
            ) else CoreGraphicsCapabilities(
                resolutionScales = listOf(1, 2, 4),
                textures = true,
                limitations = listOf(
                    "GameCube uses one CPU GX/TEV rasterizer for native and host graphics.",
                    "HD output requires an exact progressive XFB/VI match; guest EFB, RAM readbacks and saves remain native.",
                    "Textures use SHA-256 of native format/dimensions/mip bytes/palette; base replacement sampled without a generated mip pyramid.",
                    "Observed texture catalogue is bounded to 512 identities and begins collecting on textureIds().",
                ),
            )

            override suspend fun resolutionScale(scale: Int) {
                check(handle != 0L)
                PortableCoresNative.graphicsScale(handle, scale)
            }

            override suspend fun textureIds(): List<CoreTexture> {
                check(handle != 0L)
                return PortableCoresNative
                    .graphicsTextureIds(handle)
                    .map { line -> line.split(':').let { CoreTexture(it[0], it[1].toInt(), it[2].toInt()) } }
            }

            override suspend fun replaceTexture(id: String, image: VideoScreen?) {
                check(handle != 0L)
                // A null image is passed as width and height 0 with a null pixel array.
                PortableCoresNative.graphicsTexture(handle, id, image?.width ?: 0, image?.height ?: 0, image?.argb)
            }
        }
    }

    /**
     * Speed metering and tracing exist only for PSP; for GameCube both are null.
     */
    private val speed = if (psp) PortablePspSpeedMeter() else null
    private val speedTrace = if (psp)
        /**
         * When the property names a path, a new trace file is written with a header row;
         * CREATE_NEW makes construction throw if the file already exists.
         */
        System.getProperty("nelkano.qa.psp.speedTrace")?.let(Path::of)?.also {
            Files.newBufferedWriter(it, Charsets.UTF_8, StandardOpenOption.CREATE_NEW)
                .use { writer -> writer.write("hostNanos\tspeedPercent\tdiagnostic\n") }
        }
    else null

    override fun frame(advance: Boolean): VideoFrame {
        check(handle != 0L)
        // For GameCube, fresh is null when the core published no new image.
        val fresh = if (gamecube) PortableCoresNative.gameCubeFrame(handle, advance)
        else PortableCoresNative.frame(handle, advance)
        // Falls back to the retained image; before the first published image this throws.
        val frame = fresh
            ?: gameCubePixels
            ?: error("GameCube retained an image before publishing its first pixels")
        // GameCube packs the size into one Long, with width in the high 32 bits and height in the
        // low 32; for example (640L shl 32) or 480L gives 640x480.
        val descriptor = if (gamecube) PortableCoresNative.gameCubeFrameSize(handle) else 0L
        // PSP frames carry width and height in their first two entries.
        val width = if (gamecube) (descriptor ushr 32).toInt() else frame[0]
        val height = if (gamecube) descriptor.toInt() else frame[1]
        // For example, a 480x272 PSP frame must have 480*272+2 = 130562 entries, while a GameCube
        // frame has exactly width*height.
        require(width > 0 && height > 0 && frame.size == width * height + if (gamecube) 0 else 2)
        // The image is cached only after validation, so a malformed fresh frame never replaces the
        // retained one.
        if (gamecube && fresh != null) gameCubePixels = fresh
        val pixels = if (gamecube) frame else frame.copyOfRange(2, frame.size)
        // Audio is drained only when the core advanced; a redisplayed frame carries no samples.
        val audio = if (advance) PortableCoresNative.audio(handle) else ByteArray(0)
        val rate = PortableCoresNative.rate(handle)
        val hardwareNanos = if (gamecube) PortableCoresNative.emulatedNanos(handle) else null
        // The native prompt gives the request id, a label that gets a default when blank, and a
        // third entry passed on as is; choice 0 cancels and 1 accepts, matching answer().
        val runtimePrompt = PortableCoresNative.prompt(handle)?.let {
            RuntimePrompt(
                it[0].toLong(),
                "keyboard",
                it[1].ifBlank { "Introducir texto" },
                listOf(RuntimeChoice(0, "Cancelar"), RuntimeChoice(1, "Aceptar")),
                it[2],
                maxLength = 1023,
            )
        }
        val result = VideoFrame(
            width,
            height,
            argb = pixels,
            pcm = audio,
            sampleRate = rate,
            prompt = runtimePrompt,
            emulatedNanos = hardwareNanos,
        )
        // Set only when tracing, so one native diagnostic call serves both the meter and the trace
        // row.
        var diagnosticSample: String? = null
        val instantSpeed = speed?.sample(advance, System::nanoTime) {
            PortableCoresNative.diagnostic(handle).also { if (speedTrace != null) diagnosticSample = it }
        }
        // A row is appended only when this call produced both a speed and a diagnostic; newlines
        // and tabs in the diagnostic become spaces so each sample stays one tab-separated line.
        if (instantSpeed != null && diagnosticSample != null) {
            Files.newBufferedWriter(checkNotNull(speedTrace), Charsets.UTF_8, StandardOpenOption.APPEND).use { writer ->
                writer.write(
                    "${System.nanoTime()}\t$instantSpeed\t${
                        diagnosticSample!!.replace('\n', ' ').replace('\t', ' ')
                    }\n",
                )
            }
        }
        return if (instantSpeed == null) result else result.copy(emulationSpeedPercent = instantSpeed)
    }

    override fun key(code: Int, pressed: Boolean) {
        // Key events after close are ignored instead of failing.
        if (handle != 0L) PortableCoresNative.key(handle, code, pressed)
    }

    private fun sendGameCubePads(pads: List<GameCubePad>) {
        require(pads.size == 4)
        // Four pads are packed into 32 ints, 8 per pad: connected flag, buttons, main stick X and
        // Y, C-stick X and Y, left and right. Pad index 2 starts at offset 16.
        PortableCoresNative.gameCubePads(handle, IntArray(32).also { values ->
            pads.forEachIndexed { index, pad ->
                val offset = index * 8
                values[offset] = if (pad.connected) 1 else 0
                values[offset + 1] = pad.buttons
                values[offset + 2] = pad.stickX
                values[offset + 3] = pad.stickY
                values[offset + 4] = pad.cX
                values[offset + 5] = pad.cY
                values[offset + 6] = pad.left
                values[offset + 7] = pad.right
            }
        })
    }

    override fun gameCubePads(pads: List<GameCubePad>) {
        // toList stores a copy, so later changes to the caller's list are not taken as the current
        // state.
        if (supportsGameCubePads && pads != physicalPads) {
            sendGameCubePads(pads)
            physicalPads = pads.toList()
        }
    }

    override fun releaseGameCubePads() {
        // Each current pad is mapped through neutral, then goes through the same change check as
        // ordinary input.
        if (supportsGameCubePads) gameCubePads(physicalPads.map(GameCubePad::neutral))
    }

    /**
     * Unlike most methods, this does not check the handle first.
     */
    override fun diagnostic(): String = PortableCoresNative.diagnostic(handle)

    override fun probe(operation: String, payload: String): String {
        check(handle != 0L)
        // PSP QA operations forward the payload as given; the native JSON must report status PASS,
        // or the call fails with its error text.
        if (!gamecube && operation in setOf(
                "qa.psp.snapshot",
                "qa.psp.endpoint",
                "qa.psp.capacity",
                "qa.psp.replay.prepare",
            )
        ) {
            val result = PortableCoresNative.pspQa(handle, operation, payload)
            val root = JSONObject(result)
            if (root.getString("status") != "PASS")
                error(root.optString("error", "native PSP QA unavailable"))
            return result
        }
        // Only PSP performance.snapshot remains, and its payload must be blank or "{}".
        if (gamecube || operation != "performance.snapshot") throw IllegalArgumentException("runtime-probe-unavailable")
        if (payload != "{}" && payload.isNotBlank()) throw IllegalArgumentException("PSP performance snapshot takes no arguments")
        // Timing the diagnostic call gives a host timestamp at its midpoint and the call's
        // duration as the uncertainty; start 1000 with duration 40 gives hostNanos 1020.
        val start = System.nanoTime()
        val diagnostic = PortableCoresNative.diagnostic(handle)
        val duration = System.nanoTime() - start
        check(duration >= 0L) { "PSP snapshot host clock moved backwards" }
        // Matches name=digits bounded by whitespace or the string ends; the result is null unless
        // the name appears exactly once, so a duplicated counter counts as missing.
        fun clock(name: String) = Regex("(?:^|\\s)${Regex.escape(name)}=(\\d+)(?=\\s|$)")
            .findAll(diagnostic).toList()
            .takeIf { it.size == 1 }
            ?.single()?.groupValues?.get(1)?.toLongOrNull()
        // The guest clock and the instruction counter are required; a null PCM counter makes
        // org.json leave that key out.
        return JSONObject()
            .put("guestUs", clock("psp_guest_us") ?: error("PSP guest clock unavailable"))
            .put("hostNanos", start + duration / 2)
            .put("uncertaintyNanos", duration)
            .put("instructions", clock("instructions") ?: error("PSP instruction counter unavailable"))
            .put("pcmProducedFrames", clock("psp_pcm_produced_frames"))
            .put("pcmDeliveredFrames", clock("psp_pcm_delivered_frames"))
            .put("pcmDiscardedFrames", clock("psp_pcm_discarded_frames"))
            .put("diagnostic", diagnostic).toString()
    }

    /**
     * Resets the speed meter after each save, as restore and reset also do.
     */
    override fun save(): ByteArray = check(handle != 0L).let { PortableCoresNative.save(handle) }.also { speed?.reset() }
    override fun battery(): ByteArray? = if (gameCubeCardEnabled) PortableCoresNative.gameCubeCardImage(handle) else null

    override fun restore(bytes: ByteArray) {
        check(handle != 0L)
        PortableCoresNative.restore(handle, bytes)
        // With the retained pixels dropped, the next GameCube frame must publish a fresh image or
        // fail.
        gameCubePixels = null
        speed?.reset()
    }

    override fun answer(value: RuntimeAnswer) {
        // Only keyboard answers with choice 0 or 1 are accepted; choice 0 is sent as the cancel
        // flag.
        require(value.kind == "keyboard" && value.choice in 0..1)
        PortableCoresNative.answer(handle, value.requestId, value.text, value.choice == 0)
    }

    override fun setPaused(paused: Boolean) {
        // The meter follows the pause state even after close; the native core is told only while
        // open.
        speed?.setPaused(paused)
        if (handle != 0L) PortableCoresNative.paused(handle, paused)
    }

    override fun reset() {
        speed?.reset()
        // No handle check here, unlike save and restore.
        PortableCoresNative.reset(handle)
        gameCubePixels = null
    }

    override fun close() {
        // A second close makes no native call and only clears the fields again.
        if (handle != 0L) PortableCoresNative.close(handle)
        handle = 0L
        gameCubePixels = null
    }
}
