/*
 * Wraps the Neo Geo Pocket cores and picks the colour or monochrome model. Colour is the default
 * when the ROM byte at 0x23 is non-zero or the file name ends in .ngc or .npc. The ROM is kept so
 * that restore and reset can rebuild the core as the other model.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.VideoFrame
import core.neogeopocket.NeoGeoPocket
import core.neogeopocket.ngpc.NeoGeoPocketColor
import core.neogeopocket.shared.BaseNeoGeoPocket
import core.neogeopocket.shared.HardwareMode
import core.neogeopocket.shared.input.NgpButton

class PocketBackend(private val rom: ByteArray, save: ByteArray?, source: String = "") : EngineBackend {
    /**
     * The size check stops a short ROM from throwing; such a ROM counts as a non-colour header.
     */
    private val headerColor = rom.size > 0x23 && rom[0x23] != 0.toByte()
    private val colorFile = source.endsWith(".ngc", true) || source.endsWith(".npc", true)
    private val defaultColor = headerColor || colorFile
    private var core = createCore(defaultColor, save)

    private fun createCore(color: Boolean, battery: ByteArray?): BaseNeoGeoPocket =
        (if (color) NeoGeoPocketColor() else NeoGeoPocket()).apply {
            loadRom(rom); battery?.let { loadRam(it) }; setAudioEnabled(true)
        }

    override fun frame(advance: Boolean): VideoFrame {
        val cycles = if (advance) core.runFrame() else 0
        val audio = if (advance) core.drainAudioPcm16() else ByteArray(0)
        val sample = core.audioSampleRateHz()
        return VideoFrame(160, 152,
            argb = core.getFrameBuffer().copyOf(),
            pcm = audio, sampleRate = sample, channels = core.audioChannelCount(),
            emulatedNanos = cycles * 1_000_000_000L / 6_144_000)
    }

    override fun key(code: Int, pressed: Boolean) {
        val button = when (code) {
            19 -> "RIGHT"; 18 -> "LEFT"; 16 -> "UP"; 17 -> "DOWN"
            20 -> "A"; 21 -> "B"; 27 -> "OPTION"; else -> return
        }
        core.setButtonPressed(NgpButton.valueOf(button), pressed)
    }

    override fun save(): ByteArray = core.saveState()
    override fun restore(bytes: ByteArray) {
        // A monochrome state is honoured only when colour came from the file name alone. A
        // non-zero header byte always keeps the colour model.
        val monoFile = colorFile && !headerColor && BaseNeoGeoPocket.stateHardwareMode(bytes) == HardwareMode.MONOCHROME
        val wantColor = defaultColor && !monoFile
        if (wantColor == (core is NeoGeoPocketColor)) {
            core.loadState(bytes)
            return
        }
        // A core of the wrong model is replaced with a fresh one without battery RAM, and the
        // state is loaded into it.
        core = createCore(wantColor, null).apply { loadState(bytes) }
    }
    override fun battery(): ByteArray? = core.saveRam()
    override fun reset() {
        // After a restore switched to monochrome, reset goes back to a colour core and carries
        // over the current battery RAM.
        if (defaultColor && core is NeoGeoPocket) core = createCore(true, core.saveRam()) else core.reset()
    }
}
