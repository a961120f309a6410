/*
 * Wraps one Game Boy cartridge as an EngineBackend, choosing the colour or original core from the
 * cartridge header. Battery data moves between the core and the ram field through a save store.
 * Keys pass through GameBoyTiltInput first on MBC7 cartridges, and frame() runs one frame of
 * cycles and packs picture, sound and timing.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreCameraCapabilities
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen

import core.gameboy.GameBoy
import core.gameboy.gbc.GameBoyColor
import core.gameboy.shared.BaseGameBoy
import core.gameboy.shared.cartridge.Cartridge
import core.gameboy.shared.joypad.Button
import core.gameboy.shared.save.SaveStore

class GameBoyBackend(rom: ByteArray, save: ByteArray?) : EngineBackend {
    /**
     * Starts as the caller's save data and is replaced by a copy on every store write, so later
     * changes to the caller's array never reach it.
     */
    private var ram: ByteArray? = save
    private val core: BaseGameBoy = if (Cartridge(rom).isCgb()) GameBoyColor() else GameBoy()

    init {
        core.setSaveStore(object : SaveStore {
            override fun load(id: String): ByteArray? = ram
            override fun save(id: String, data: ByteArray) { ram = data.copyOf() }
        })
        core.loadRom(rom, "game")
        core.setAudioEnabled(true)
    }

    /**
     * Initializers and init blocks run in textual order, so this and probe are built only after
     * loadRom, when core.cartridge is available.
     */
    private val tiltInput = if (core.cartridge.hasMbc7()) {
        GameBoyTiltInput( { button, pressed -> if (pressed) core.pressButton(button) else core.releaseButton(button) }, core::setTilt)
    } else null
    private val probe = GameBoyProbe(rom) { address, bank -> core.debugReadByte(address, bank) }

    override fun probe(operation: String, payload: String): String = probe.call(operation, payload)

    override val cameraPort: CoreCameraPort = object : CoreCameraPort {
        override suspend fun capabilities(): CoreCameraCapabilities =
            if (core.cartridge.hasGameBoyCamera()) CoreCameraCapabilities(listOf("gb-camera"), 128, 112)
            else CoreCameraCapabilities()

        override suspend fun deliver(port: String, image: VideoScreen?) {
            // Throws IllegalArgumentException for any other port or a cartridge without a camera;
            // a null image is passed on as 0 by 0 with no pixels.
            require(port == "gb-camera" && core.cartridge.hasGameBoyCamera())
            core.setCameraFrame(image?.width ?: 0, image?.height ?: 0, image?.argb)
        }
    }

    override fun frame(advance: Boolean): VideoFrame {
        val cycles = if (advance) core.runCycles(FrameCycles) else 0
        val pixels = core.frameBuffer
        val audio = if (advance) core.drainAudioPcm16() else ByteArray(0)
        // One full frame is 154 * 456 = 70224 cycles, and 70224 * 1e9 / 4194304 truncates to
        // 16742706 ns, the same value as frameDurationNanos; without advancing this is 0.
        val nanos = cycles.toLong() * 1_000_000_000L / BaseClockHz
        val registers = mapOf(0xFF43 to core.debugReadByte(0xFF43, -1), 0xFF42 to core.debugReadByte(0xFF42, -1))
        val requests = if (core.isCameraRequested) setOf("gb-camera") else emptySet()
        // 16742706 ns is the nominal duration of one frame (~59.73 Hz)
        return VideoFrame(160, 144, emptyList(), false, pixels, audio, 44100, frameDurationNanos = 16_742_706L, emulatedNanos = nanos, displayRegisters = registers, requestedCameraPorts = requests)
    }

    override fun key(code: Int, pressed: Boolean) {
        val button = when (code) {
            16 -> Button.UP; 17 -> Button.DOWN
            18 -> Button.LEFT; 19 -> Button.RIGHT
            20 -> Button.A; 21 -> Button.B
            26 -> Button.SELECT; 27 -> Button.START
            else -> return
        }
        // When tilt is active it takes SELECT and the directions and returns true, so only A, B
        // and START reach the core here.
        if (tiltInput == null || !tiltInput.key(button, pressed)) {
            if (pressed) core.pressButton(button) else core.releaseButton(button)
        }
    }

    override fun save(): ByteArray = core.saveState()
    /**
     * Clearing after restore or reset stops held directions and the SELECT modifier carrying over
     * from before.
     */
    override fun restore(bytes: ByteArray) { core.loadState(bytes); tiltInput?.clear() }
    /**
     * saveRam() is called before ram is returned so that a write through the save store can land
     * first.
     */
    override fun battery(): ByteArray? { core.saveRam(); return ram }
    override fun reset() { core.reset(); tiltInput?.clear() }

    private companion object {
        const val FrameCycles = 154 * 456
        const val BaseClockHz = 4_194_304L
    }
}
