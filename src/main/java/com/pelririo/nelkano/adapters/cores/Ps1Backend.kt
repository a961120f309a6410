/*
 * Runs one native PS1 emulator instance through Ps1Native, turning its video, audio and save state
 * into VideoFrame values and host key events into per-player button masks. Construction loads a
 * cue sheet, prepares a no-BIOS disc boot and imports any stored memory cards, and destroys the
 * native handle if any of those steps fails. The shared-console object snapshots the host's two
 * cards and state into room, then swaps in session cards for a temporary or synchronized session;
 * endTemporary puts the snapshot back. While that session is active, capabilities drop to reset
 * only.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.adapters.nativebridge.Ps1Native
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreGraphicsCapabilities
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreTexture
import com.pelririo.nelkano.domain.Ps1CardImage
import com.pelririo.nelkano.domain.Ps1PadKeys
import com.pelririo.nelkano.domain.SharedConsoleSpec
import com.pelririo.nelkano.domain.SharedConsoleStart
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen

internal class Ps1Backend(rom: String, ram: ByteArray?) : EngineBackend {
    
    /**
     * Native instance handle; zero means no instance, which init failure and close both leave
     * behind.
     */
    private var handle = Ps1Native.create()
    /**
     * Held-button bitmask per player, mirrored to the native pad on every change, so key can set
     * or clear one bit without re-reading native state.
     */
    private val masks = IntArray(2)
    override val capabilities: Set<CoreCapability>
        get() = if (room.active) {
            setOf(CoreCapability.RESET)
        } else {
            setOf(
                CoreCapability.SAVE_STATES,
                CoreCapability.RESET,
                CoreCapability.PERSISTENT_SAVES,
            )
        }
    override val graphicsPort: CoreGraphicsPort = object : CoreGraphicsPort {
        override suspend fun capabilities() = CoreGraphicsCapabilities(
            listOf(1),
            true,
            listOf(
                "PS1 host RGB555 texture raster at native output density; guest VRAM/readbacks/states remain original.",
                "IDs hash the original 256x256 packed texture page, depth and CLUT; discovery begins on textureIds, at most 512 identities.",
                "Replacement applies to non-self-overlapping textured triangles/sprites in 15-bit display modes; original coverage, masks and semi-transparency are retained. Native writes/copies invalidate visual pixels.",
                "Up to 64 replacements, 2048x2048 each, 128 MiB total; integer uniform texture scales only.",
            ),
        )

        // Only scale 1 is accepted; any other value throws IllegalArgumentException carrying that
        // message.
        override suspend fun resolutionScale(scale: Int) = require(scale == 1) { "graphics-options-unavailable" }

        // Each native row is a colon-separated triple whose first field is kept as text and whose
        // other two are parsed as integers.
        override suspend fun textureIds() = Ps1Native.graphicsTextureIds(handle).map { row ->
            val fields = row.split(':')
            CoreTexture(
                fields[0],
                fields[1].toInt(),
                fields[2].toInt(),
            )
        }

        override suspend fun replaceTexture(id: String, image: VideoScreen?) {
            // A null image is passed as 0x0 with no pixels.
            Ps1Native.graphicsTexture(handle, id, image?.width ?: 0, image?.height ?: 0, image?.argb)
        }
    }

    init {
        try {
            check(handle != 0L)
            // Any failed check throws IllegalStateException, which the catch below turns into
            // cleanup before rethrowing.
            check(Ps1Native.loadCue(handle, rom))
            check(Ps1Native.prepareNoBiosDiscBoot(handle))

            // Import whichever cards the stored bundle provides.
            Ps1PersistentCards.decode(ram).forEachIndexed { card, bytes ->
                bytes?.let { check(Ps1Native.importMemoryCard(handle, card, it)) }
            }
        } catch (t: Throwable) {
            // Zeroing the handle after destroy means a later close skips destroying it a second
            // time.
            if (handle != 0L) Ps1Native.destroy(handle)
            handle = 0L
            throw t
        }
    }
    override val sharedConsole = object : SharedConsoleBackend {
        override val spec = SharedConsoleSpec(
            2,
            Ps1CardImage.SIZE,
            2,
            "ps1-mcr",
            Ps1PadKeys.allowed,
        )
        override val synchronizedPlay = true

        override fun exportCard(slot: Int): ByteArray {
            require(slot in 0..1)
            // Exporting is refused mid-session so that only the host's real card is ever shared.
            check(!room.active) { "La tarjeta compartida debe proceder de una partida normal." }
            return Ps1CardImage.copyValidated(Ps1Native.exportMemoryCard(handle, slot))
        }

        override fun beginTemporary(guestCard: ByteArray) {
            check(!room.active) { "La sesión temporal ya está iniciada." }
            val rented = Ps1CardImage.copyValidated(guestCard)
            val host0 = Ps1CardImage.copyValidated(Ps1Native.exportMemoryCard(handle, 0))
            check(Ps1Native.canSaveState(handle)) { "No se puede preparar la sesión en este punto." }
            // Activation records the host's cards and a state snapshot and returns the pair of
            // card images to mount in slots 0 and 1.
            val activated = room.activate(
                host0,
                Ps1Native.exportMemoryCard(handle, 1),
                Ps1Native.saveState(handle),
                rented,
            )
            check(Ps1Native.importMemoryCard(handle, 0, activated[0]))
            check(Ps1Native.importMemoryCard(handle, 1, activated[1]))
            // Buttons held before the swap would otherwise stay pressed inside the session.
            clearControllers()
        }

        override fun beginSynchronized(start: SharedConsoleStart) {
            // Both incoming cards are validated before the host snapshot, so a bad card fails with
            // nothing changed.
            val card0 = Ps1CardImage.copyValidated(start.firstCard)
            val card1 = Ps1CardImage.copyValidated(start.secondCard)
            check(!room.active && Ps1Native.canSaveState(handle))
            room.activate(
                Ps1Native.exportMemoryCard(handle, 0),
                Ps1Native.exportMemoryCard(handle, 1),
                Ps1Native.saveState(handle),
                card1,
            )
            try {
                check(Ps1Native.loadState(handle, start.state)) { "El estado de PS1 es incompatible con este disco o core." }
                check(Ps1Native.importMemoryCard(handle, 0, card0) && Ps1Native.importMemoryCard(handle, 1, card1))
                clearControllers()
            } catch (t: Throwable) {
                // Rolls back to the host snapshot; a failure during rollback is attached as
                // suppressed so the original error still surfaces.
                runCatching { endTemporary() }.exceptionOrNull()?.let(t::addSuppressed)
                throw t
            }
        }

        override fun endTemporary() {
            room.restoreOriginal { cards, state ->
                check(Ps1Native.importMemoryCard(handle, 0, cards[0]))
                check(Ps1Native.importMemoryCard(handle, 1, cards[1]))
                check(Ps1Native.loadState(handle, state))
            }
            clearControllers()
        }
    }
    private val room = Ps1TemporarySession()

    override fun frame(advance: Boolean): VideoFrame {
        // The value returned by runFrame feeds emulatedNanos; a frame that is not advanced counts
        // as zero and collects no audio.
        val run = if (advance) Ps1Native.runFrame(handle) else 0
        val info = IntArray(3)
        check(Ps1Native.copyVideoInfo(handle, info))
        // Dimensions are clamped to 1..1024, capping the buffer at 1,048,576 pixels and avoiding a
        // zero-size frame.
        val width = info[0].coerceIn(1, 1024)
        val height = info[1].coerceIn(1, 1024)
        val pixels = IntArray(width * height)
        Ps1Native.copyFrameArgb(handle, pixels)
        val audio = if (advance) {
            // At most 16,384 samples are drained per frame; the byte array is sized from the count
            // actually copied.
            val wanted = Ps1Native.audioSamplesAvailable(handle).coerceIn(0, 16_384)
            val samples = ShortArray(wanted)
            val actual = Ps1Native.copyAudioPcm16(handle, samples, wanted)
            ByteArray(actual * 2).also { bytes ->
                repeat(actual) { index ->
                    val value = samples[index].toInt()
                    // Little-endian PCM16: sample -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
                    bytes[index * 2] = value.toByte()
                    bytes[index * 2 + 1] = (value ushr 8).toByte()
                }
            }
        } else ByteArray(0)
        return VideoFrame(
            width,
            height,
            emptyList(),
            false,
            pixels,
            audio,
            Ps1Native.audioSampleRateHz(handle),
            Ps1Native.audioChannelCount(handle),
            canSave = Ps1Native.canSaveState(handle),
            frameDurationNanos = 1_000_000_000L / info[2].coerceAtLeast(1),
            emulatedNanos = run * 1_000_000_000L / 33_868_800L,
        )
    }

    /**
     * Single-player input always goes to player 0.
     */
    override fun key(code: Int, pressed: Boolean) = key(0, code, pressed)

    override fun key(player: Int, code: Int, pressed: Boolean) {
        if (player !in 0..1) return
        // Host key code to PS1 pad bit index; unknown codes are ignored.
        val bit = when (code) {
            16 -> 4
            17 -> 6
            18 -> 7
            19 -> 5
            20 -> 13
            21 -> 14
            22 -> 15
            23 -> 12
            24 -> 10
            25 -> 11
            26 -> 0
            27 -> 3
            29 -> 8
            30 -> 9
            31 -> 1
            32 -> 2
            else -> return
        }
        // Pressing code 20 from an empty mask sets bit 13, giving 8192; releasing it clears only
        // that bit.
        val next = if (pressed) masks[player] or (1 shl bit) else masks[player] and (1 shl bit).inv()
        masks[player] = next
        Ps1Native.setControllerPressedMask(handle, player, next)
    }

    override fun save(): ByteArray {
        check(Ps1Native.canSaveState(handle))
        return Ps1Native.saveState(handle)
    }

    override fun restore(bytes: ByteArray) {
        check(Ps1Native.loadState(handle, bytes))
    }
    /**
     * The lambda bundles both current card images in the Ps1PersistentCards format.
     */
    override fun battery(): ByteArray? = room.battery {
        Ps1PersistentCards.encode(
            Ps1Native.exportMemoryCard(handle, 0),
            Ps1Native.exportMemoryCard(handle, 1),
        )
    }

    override fun reset() {
        // Resetting re-prepares the disc boot and clears held buttons so no stale input carries
        // into the new boot.
        check(Ps1Native.prepareNoBiosDiscBoot(handle))
        clearControllers()
    }

    private fun clearControllers() {
        // Local and native masks are zeroed together so later key deltas stay consistent with the
        // native pad.
        masks.fill(0)
        Ps1Native.setControllerPressedMask(handle, 0, 0)
        Ps1Native.setControllerPressedMask(handle, 1, 0)
    }

    override fun close() {
        if (handle != 0L) Ps1Native.destroy(handle)
        handle = 0L
    }
}
