/*
 * Wraps a native GBA emulator handle as an engine backend that runs frames, handles input, save
 * states, battery saves, memory probes and a two-player local link. The constructor loads BIOS,
 * ROM and optional battery data, and destroys the handle if any step fails. While a temporary link
 * session exists, frames, keys and status go to that session. Saving, restoring, resetting and mod
 * rules are blocked or hidden until the session ends.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.GbaNative
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart
import com.pelririo.nelkano.domain.UnsupportedCoreModPort
import com.pelririo.nelkano.domain.VideoFrame
import java.io.File
import java.io.IOException

internal class GbaBackend(
    private val rom: String,
    directory: File,
    ram: ByteArray?,
    bios: File?,
    private val workerCpuNanos: (() -> Long)? = null
) : EngineBackend {
    /**
     * Zero means there is no usable native instance, either because creation failed or because the
     * handle was destroyed.
     */
    private var handle = GbaNative.create()
    private val battery = File(directory, "battery.sav")
    private var performance = GbaFramePerformance(workerCpuNanos)
    private var temporary: GbaTemporaryLocalLink? = null

    init {
        try {
            // The BIOS is loaded before the ROM. A BIOS file that the core rejects aborts
            // construction.
            if (bios?.isFile == true) check(GbaNative.loadBios(handle, bios.path)) { "BIOS GBA inválida" }
            check(handle != 0L && GbaNative.loadRom(handle, rom)) { "No se pudo cargar GBA" }
            GbaNative.reset(handle)
            if (ram != null) {
                // The native core only loads saves from a path, so the given RAM is first written
                // into battery.sav.
                battery.writeBytes(ram)
                check(GbaNative.loadSave(handle, battery.path))
            }
        } catch (t: Throwable) {
            // Frees the native instance on any failure so that a half-built backend does not leak
            // it.
            if (handle != 0L) GbaNative.destroy(handle)
            handle = 0L
            throw t
        }
    }

    /**
     * romBytes is clamped to 0..33,554,432 (32 MiB).
     */
    private val normalModPort = GbaModPort(
        readBatch = { addresses, lengths -> GbaNative.readMemoryBatch(handle, addresses, lengths) },
        patchBatch = { units, targets, expected, fieldAddresses, fieldSizes, oldValues, values ->
            GbaNative.patchMemoryBatch(
                handle,
                units,
                targets,
                expected,
                fieldAddresses,
                fieldSizes,
                oldValues,
                values
            )
        },
        romBytes = File(rom).length().toInt().coerceIn(0, 33_554_432)
    )
    override val localLink = object : LocalLinkBackend {
        override val spec = LocalLinkSpec(
            players = 2,
            protocol = "gba-replicated-v1",
            maxStateBytes = MaxLinkStateBytes
        )

        override fun exportState(): ByteArray {
            // The state exported for the cable must come from an unmodified core that is at a
            // point where it can be saved.
            checkOriginalForLink()
            val state = save()
            // The state must be between 12 bytes and 4 MiB. Example: a 5 MiB state fails here
            // instead of being sent.
            check(state.size in 12..MaxLinkStateBytes) { "Estado GBA demasiado grande para el cable" }
            return state
        }

        override fun beginTemporary(start: LocalLinkStart) {
            checkOriginalForLink()
            require(start.localRole in 0..1)
            require(start.hostState.size in 12..MaxLinkStateBytes)
            require(start.guestState.size in 12..MaxLinkStateBytes)
            // Role 0 is the host. Each side checks that its own live state still equals the
            // snapshot it contributed, so the game did not advance while the link was being
            // prepared.
            val absoluteState = if (start.localRole == 0) start.hostState else start.guestState
            check(GbaNative.saveState(handle).contentEquals(absoluteState)) {
                "La partida cambió durante la preparación del cable"
            }
            temporary = GbaTemporaryLocalLink(rom, start)
        }

        override fun endTemporary() {
            val session = temporary ?: return
            try {
                session.close()
            } finally {
                temporary = null
                // Releases all ten buttons on the main core so that a key held when the session
                // started does not stay pressed afterwards.
                for (button in 0..9) {
                    GbaNative.setButton(handle, button, false)
                }
            }
        }

        override fun continueWithoutPeer(): Boolean {
            // Returns false and keeps the session if there is no session or its state cannot be
            // detached. It also returns false, keeping the session, if the native load rejects the
            // detached state.
            val state = temporary?.detachLocalState() ?: return false
            if (!GbaNative.loadState(handle, state)) return false
            endTemporary()
            return true
        }

        // With no session, reports an idle JSON status with an empty error.
        override fun status(): String {
            return temporary?.status()
                ?: "{\"temporary\":false,\"phase\":\"idle\",\"error\":\"\"}"
        }
    }
    /**
     * Probe reads and save/restore go through this backend, so they obey the same session locks.
     */
    private val probe = GbaProbe(
        File(rom),
        { address, length -> GbaNative.readMemory(handle, address, length) },
        this::save,
        this::restore
    )

    /**
     * No capabilities are advertised during a link session.
     */
    override val capabilities: Set<CoreCapability>
        get() = if (temporary != null) emptySet() else setOf(
            CoreCapability.SAVE_STATES,
            CoreCapability.RESET,
            CoreCapability.PERSISTENT_SAVES
        )

    override val modPort: CoreModPort
        get() = if (temporary != null) UnsupportedCoreModPort else normalModPort

    private fun checkOriginalForLink() {
        // A second session cannot start while one is active or after close.
        check(handle != 0L && temporary == null) { "Ya hay una sesión temporal de cable" }
        check(!normalModPort.hasFrameRules) { "Detén las reglas de modificación del juego antes de usar el cable" }
        check(GbaNative.isRomPristine(handle)) { "La ROM en memoria está modificada o su archivo ha cambiado" }
        check(GbaNative.isStateSaveSafe(handle)) { "El core GBA no puede preparar el cable en este punto" }
    }

    override fun frame(advance: Boolean): VideoFrame {
        // During a session the local core is not stepped. The session produces the frame.
        temporary?.let { return it.frame(advance) }
        val started = if (advance) System.nanoTime() else 0L
        val ticks = if (advance) {
            // Mod rules run around the step: beforeFrame before stepFrame, then afterFrame once
            // the frame has run.
            normalModPort.beforeFrame()
            GbaNative.stepFrame(handle).also { normalModPort.afterFrame() }
        } else {
            // A non-advancing call returns the current picture with no audio and zero emulated
            // time.
            0
        }
        val video = GbaNative.frameArgb(handle)
        val audio = if (advance) GbaNative.drainAudioPcm16(handle) else ByteArray(0)
        val frame = VideoFrame(
            width = 240,
            height = 160,
            argb = video,
            pcm = audio,
            sampleRate = GbaNative.audioSampleRateHz(handle),
            canSave = GbaNative.isStateSaveSafe(handle),
            frameDurationNanos = FrameNanos,
            emulatedNanos = ticks * 1_000_000_000L / ClockHz,
            displayRegisters = displayRegisters()
        )
        if (advance) {
            // The measured time covers the mod hooks, the step and the video and audio reads.
            performance.record(ticks, System.nanoTime() - started, frame.pcm.size)
        }
        return frame
    }

    // Eight little-endian 16-bit I/O registers, keyed by their address.
    private fun displayRegisters(): Map<Int, Int> {
        // Reads 16 bytes starting at 0x04000010. Example: bytes 0x34, 0x12 at index 0 give
        // 0x04000010 → 0x1234.
        val bytes = GbaNative.readMemory(handle, 0x0400_0010, 16)
        return (0 until 8).associate { index ->
            (0x0400_0010 + index * 2) to ((bytes[index * 2].toInt() and 0xff) or ((bytes[index * 2 + 1].toInt() and 0xff) shl 8))
        }
    }

    @Throws(IOException::class)
    override fun probe(operation: String, payload: String): String =
        if (temporary != null && operation !in setOf("rom.read", "rom.search")) {
            error("Las sondas de memoria no están disponibles durante el cable")
        } else when (operation) {
        "performance.snapshot", "performance.reset" -> {
            require(payload == "{}") { "GBA performance queries take no arguments" }
            if (operation == "performance.reset") {
                // Reset replaces the tracker, so the returned snapshot starts from zero.
                performance = GbaFramePerformance(workerCpuNanos)
            }
            performance.snapshot(System.nanoTime())
                .put("threadJavaId", Thread.currentThread().id)
                .toString()
        }
        else -> probe.call(operation, payload)
    }

    override fun diagnostic(): String =
        temporary?.status() ?: GbaNative.debugSummary(handle)

    override fun key(code: Int, pressed: Boolean) {
        // Maps input codes to core button indices. Any other code is ignored.
        val button = when (code) { 20 -> 0; 21 -> 1; 26 -> 2; 27 -> 3; 18 -> 5; 19 -> 4; 24 -> 9; 25 -> 8; 16 -> 6; 17 -> 7; else -> return }
        temporary?.let { it.key(button, pressed); return }
        GbaNative.setButton(handle, button, pressed)
    }

    override fun save(): ByteArray {
        check(temporary == null) { "Los estados están bloqueados durante la sesión temporal" }
        // Refuses to save when the core reports that its current execution point cannot be
        // captured.
        check(GbaNative.isStateSaveSafe(handle)) { "El core GBA no puede guardar en este punto de ejecución" }
        return GbaNative.saveState(handle)
    }
    override fun restore(bytes: ByteArray) {
        check(temporary == null) { "La carga está bloqueada durante la sesión temporal" }
        check(GbaNative.loadState(handle, bytes)) { "Estado GBA inválido" }
    }
    override fun battery(): ByteArray? {
        if (temporary != null) return null
        // The core flushes the save to battery.sav, which is then read back. The result is null if
        // no file was written.
        check(GbaNative.saveSave(handle, battery.path)); return battery.takeIf(File::exists)?.readBytes()
    }

    override fun reset() {
        check(temporary == null) { "El reinicio está bloqueado durante la sesión temporal" }
        GbaNative.reset(handle)
    }

    override fun close() {
        try {
            // The session is closed first. The finally block still clears mod rules and destroys
            // the handle even if closing the session throws.
            temporary?.close()
        } finally {
            temporary = null
            normalModPort.clear()
            if (handle != 0L) {
                GbaNative.destroy(handle); handle = 0L
            }
        }
    }
    private companion object {
        const val ClockHz = 16_777_216L
        const val FrameNanos = 16_742_706L
        /**
         * Upper bound for states exported for, or received from, the cable.
         */
        const val MaxLinkStateBytes = 4 * 1024 * 1024
    }
}
