/*
 * Adapts a Master System or Game Gear core to EngineBackend, picking one by the gear flag. Both
 * cores are constructed, but only the chosen one receives the ROM, the save RAM and every later
 * call. Each frame call can run one frame, then returns a copy of the framebuffer, the drained
 * 16-bit PCM and the elapsed emulated time.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.VideoFrame

import core.mastersystem.GameGear
import core.mastersystem.MasterSystem
import core.mastersystem.common.SmsRegion
import core.mastersystem.input.SmsButton

class Sega8Backend(
    rom: ByteArray,
    save: ByteArray?,
    private val gear: Boolean,
    filename: String = "",
) : EngineBackend {
    private val sms = MasterSystem()
    private val gg = GameGear()

    init {
        if (gear) {
            gg.loadRom(rom)
            if (save != null) gg.loadRam(save)
            gg.setAudioEnabled(true)
        } else {
            sms.loadRom(rom, filename)
            if (save != null) sms.loadRam(save)
            sms.setAudioEnabled(true)
        }
    }

    override fun frame(advance: Boolean): VideoFrame {
        // When not advancing, cycles stay 0, so the result shows the current picture with no audio
        // and zero emulated time.
        val cycles = if (advance) {
            if (gear) gg.runFrame() else sms.runFrame()
        } else 0

        // CPU clock in Hz: PAL or NTSC
        val clock = if (!gear && sms.getRegion() == SmsRegion.PAL) 3_546_895 else 3_579_545
        val width = if (gear) 160 else 256
        val height = if (gear) 144 else 192
        val pixels = if (gear)
            gg.frameBuffer.copyOf()
        else
            sms.frameBuffer.copyOf()

        val pcm = when {
            !advance -> ByteArray(0)
            gear -> gg.drainAudioPcm16()
            else -> sms.drainAudioPcm16()
        }
        // emulatedNanos widens to Long before multiplying, which avoids Int overflow: 3_579_545
        // cycles at the NTSC clock give exactly 1_000_000_000 ns.
        return VideoFrame(
            width,
            height,
            argb = pixels,
            pcm = pcm,
            sampleRate = if (gear) gg.audioSampleRateHz() else sms.audioSampleRateHz(),
            channels = if (gear) gg.audioChannelCount() else sms.audioChannelCount(),
            emulatedNanos = cycles.toLong() * 1_000_000_000L / clock,
        )
    }

    /**
     * Evaluated once, after init has loaded the ROM; only a Master System cartridge that reports a
     * light phaser adds touch input.
     */
    override val capabilities: Set<CoreCapability> = if (!gear && sms.hasLightPhaser()) {
        super.capabilities + CoreCapability.TOUCH_INPUT
    } else super.capabilities

    override fun touch(x: Int, y: Int, pressed: Boolean) {
        if (!gear) sms.pointLightPhaser(x, y, pressed)
    }

    override fun setPaused(paused: Boolean) {
        // Only pausing on the Master System releases held buttons; unpausing does nothing.
        if (paused && !gear) sms.releaseAllButtons()
    }

    override fun key(code: Int, pressed: Boolean) {
        // Codes outside this table are ignored.
        val button = when (code) {
            16 -> SmsButton.UP
            17 -> SmsButton.DOWN
            18 -> SmsButton.LEFT
            19 -> SmsButton.RIGHT
            20 -> SmsButton.BUTTON_2
            21 -> SmsButton.BUTTON_1
            27 -> SmsButton.START
            else -> return
        }
        if (gear) gg.setButtonPressed(button, pressed) else sms.setButtonPressed(1, button, pressed)
    }

    override fun save() = if (gear) gg.saveState() else sms.saveState()

    override fun restore(bytes: ByteArray) {
        if (gear) gg.loadState(bytes) else sms.loadState(bytes)
    }

    // A cartridge without battery RAM reports an empty array; nothing is stored for it.
    override fun battery(): ByteArray? = (if (gear) gg.saveRam() else sms.saveRam()).takeIf { it.isNotEmpty() }

    override fun reset() {
        if (gear) gg.reset() else sms.reset()
    }
}
