/*
 * Wraps a native Mega Drive emulator handle. Construction creates it, loads the ROM and optionally
 * battery RAM through a file in the given directory, and destroys it if any step fails. Frames,
 * input, snapshots, battery export and reset all forward to the handle, which close destroys and
 * sets to 0.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.MegaDriveNative
import com.pelririo.nelkano.domain.VideoFrame
import java.io.File

/** Mega Drive / Genesis backend over the native bridge. */
internal class MegaDriveBackend(rom: String, directory: File, ram: ByteArray?) : EngineBackend {
    private var handle = MegaDriveNative.create()
    private val batteryFile = File(directory, "battery.sav")

    init {
        try {
            check(handle != 0L && MegaDriveNative.loadRom(handle, rom))
            if (ram != null) {
                // The native loader takes a path, so the RAM bytes are staged in battery.sav
                // first.
                batteryFile.writeBytes(ram)
                check(MegaDriveNative.loadSave(handle, batteryFile.path))
            }
        } catch (failure: Throwable) {
            // The handle is destroyed before rethrowing so a failed constructor leaves no native
            // instance behind.
            if (handle != 0L) MegaDriveNative.destroy(handle)
            handle = 0L
            throw failure
        }
    }

    override fun frame(advance: Boolean): VideoFrame {
        if (advance) MegaDriveNative.stepFrame(handle)
        // The 320x224 image is copied even when advance is false, giving the current picture
        // without stepping.
        val pixels = IntArray(320 * 224)
        MegaDriveNative.copyFrameArgb(handle, pixels)
        // Audio and emulated time are taken only on a real step; otherwise the result has empty
        // PCM and 0 ns.
        val pcm = if (advance) MegaDriveNative.drainAudioPcm16(handle) else ByteArray(0)
        checkNotNull(pcm)
        // The refresh rate is clamped to at least 1, so 60 Hz gives 16,666,666 ns and a rate of 0
        // gives one second instead of dividing by zero.
        return VideoFrame(
            width = 320, height = 224,
            argb = pixels, pcm = pcm,
            sampleRate = MegaDriveNative.audioSampleRateHz(handle),
            frameDurationNanos = 1_000_000_000L / MegaDriveNative.videoRefreshRateHz(handle).coerceAtLeast(1),
            emulatedNanos = if (advance) MegaDriveNative.emulatedNanos(handle) else 0L,
        )
    }

    /**
     * Codes outside the eight mapped values return early without touching the native side.
     */
    override fun key(code: Int, pressed: Boolean) {
        // Host key code to native button index.
        val button = when (code) {
            16 -> 6
            17 -> 7
            18 -> 5
            19 -> 4
            20 -> 0
            21 -> 1
            27 -> 3
            28 -> 8
            else -> return
        }
        MegaDriveNative.setButton(handle, button, pressed)
    }

    override fun save(): ByteArray = MegaDriveNative.saveState(handle)
    override fun restore(bytes: ByteArray) = check(MegaDriveNative.loadState(handle, bytes))

    override fun battery(): ByteArray? {
        // Returns null when the game keeps no persistent save; otherwise the native side writes
        // battery.sav and its bytes are read back if the file exists.
        if (!MegaDriveNative.hasPersistentSave(handle)) return null
        check(MegaDriveNative.saveSave(handle, batteryFile.path)) { "No se pudo guardar la SRAM Mega Drive" }
        return batteryFile.takeIf(File::exists)?.readBytes()
    }

    override fun reset() = MegaDriveNative.reset(handle)

    override fun close() {
        // Zeroing the handle makes a second close do nothing.
        if (handle != 0L) {
            MegaDriveNative.destroy(handle)
            handle = 0L
        }
    }
}
