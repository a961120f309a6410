/*
 * Wraps the NES core for the engine backend. The constructor loads either a cartridge ROM or a
 * disk image, detected from the bytes, then any battery RAM. Each frame call runs the CPU for one
 * frame's cycles and returns the pixels and the drained audio. Disk images also get one ejectable
 * media slot, whose content ids are readable side names.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.VideoFrame
import core.nes.Nes
import core.nes.cartridge.CartridgeLoader
import core.nes.input.JoypadButton
import kotlin.math.max
import kotlin.math.roundToLong

class NesBackend(rom: ByteArray, save: ByteArray?) : EngineBackend {
    private val core = Nes()
    private val fds = CartridgeLoader.isFamicomDiskSystemImage(rom)
    init {
        if (fds) core.loadFdsHle(rom) else core.loadRom(rom)
        save?.let(core::loadRam)
        core.setAudioEnabled(true)
    }
    // Taken after loading so that a rewritten disk can be told apart from the original image.
    private val originalDiskFingerprint = if (fds) core.fdsDiskFingerprint() else null

    override fun frame(advance: Boolean): VideoFrame {
        var cycles = 0
        // Run whole instructions until one NTSC frame worth of CPU cycles has elapsed.
        if (advance) while (cycles < 29781) cycles += max(1, core.stepInstruction())
        val audio = if (advance) core.drainAudioPcm16() else ByteArray(0)
        // The nominal frame is 29781 cycles at 1,789,773 Hz, about 16.64 ms. Copying the pixel
        // buffer keeps the frame from sharing the core's array.
        return VideoFrame(256, 240,
            argb = core.getFrameBuffer().copyOf(),
            pcm = audio, sampleRate = core.audioSampleRateHz(), emulatedNanos = cycles * 1_000_000_000L / 1_789_773,
            frameDurationNanos = (29_781 * 1_000_000_000.0 / 1_789_773).roundToLong())
    }

    override fun key(code: Int, pressed: Boolean) {
        // Unlisted codes return before touching the core, and every button goes to controller 0.
        val button = when (code) { 19 -> "RIGHT"; 18 -> "LEFT"; 16 -> "UP"; 17 -> "DOWN"; 20 -> "A"; 21 -> "B"; 27 -> "START"; 26 -> "SELECT"; else -> return }
        core.setButtonPressed(0, JoypadButton.valueOf(button), pressed)
    }
    override fun save(): ByteArray = core.saveState()
    override fun restore(bytes: ByteArray) = core.loadState(bytes)
    /**
     * Cartridges always return battery RAM. A disk image returns it only while its fingerprint
     * still equals the one taken at load, and null after that.
     */
    override fun battery(): ByteArray? =
        if (!fds || core.fdsDiskFingerprint().contentEquals(originalDiskFingerprint)) core.saveRam() else null
    override fun reset() = core.reset()

    /**
     * Two entries per disk: index 0 gives "Disco 1 · Cara A" and index 3 gives "Disco 2 · Cara B".
     * changeMedia looks ids up in this same list.
     */
    private fun sideNames(): List<String> = List(core.fdsSideCount()) { index ->
        val disk = index / 2 + 1
        val side = if (index % 2 == 0) "A" else "B"
        "Disco $disk · Cara $side"
    }

    override fun media(): List<NativeMediaSlot> {
        if (!fds) return emptyList()
        val sides = sideNames()
        return listOf(NativeMediaSlot(
            id = "fds",
            name = "Disco Famicom",
            contentIds = sides,
            selectedContentId = if (core.isFdsDiskInserted()) sides[core.currentFdsSide()] else null,
            ejectable = true,
            replaceable = true,
        ))
    }

    override fun replaceMedia(slot: String, bytes: ByteArray) {
        require(fds && slot == "fds") { "Disco no disponible" }
        core.replaceFdsDisk(bytes)
    }

    override fun changeMedia(slot: String, contentId: String?) {
        require(fds && slot == "fds") { "Disco no disponible" }
        // A null id ejects. Inserting needs an empty drive, so changing sides takes an eject call
        // followed by an insert call.
        if (contentId == null) { core.ejectFdsDisk(); return }
        val index = sideNames().indexOf(contentId)
        require(index >= 0) { "Cara de disco no disponible" }
        require(!core.isFdsDiskInserted()) { "Expulsa el disco antes de insertar otra cara" }
        core.insertFdsSide(index)
    }
}
