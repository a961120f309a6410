/*
 * Hands out a CHIP-8 adapter only for the "chip8" system id. The adapter reads the game content
 * through the injected read function and opens a Session over those bytes. Each Session owns one
 * Chip8 core and a single-thread dispatcher, and core and flag work switches onto that thread so
 * calls run one at a time. A live frame runs 12 CPU cycles and one timer tick unless paused. The
 * timeline port runs the same step with an explicit set of held keys, and close sets the flag that
 * makes most later calls fail their check.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineSnapshot
import com.pelririo.nelkano.domain.VideoFrame

import core.chip8.Chip8

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

class Chip8CoreFactory(
  private val read: suspend (ResourceRef) -> ByteArray,
) : CoreFactory {
  /**
   * Matching is exact and case-sensitive, so any other id, "CHIP8" included, gets null.
   */
  override fun adapter(systemId: String): CoreAdapter? =
    if (systemId == "chip8") Adapter(read) else null

  private class Adapter(
    private val read: suspend (ResourceRef) -> ByteArray,
  ) : CoreAdapter {
    override val supportsFreshGame = true

    override val descriptor =
      CoreDescriptor(
        id = "chip8",
        systemId = "chip8",
        name = "chip8",
        capabilities = setOf(
          CoreCapability.SAVE_STATES,
          CoreCapability.RESET,
        ),
      )

    override suspend fun open(game: GameDescriptor): CoreSession {
      require(game.systemId == "chip8")
      val bytes = read(game.content)
      // Accepts 1 to 3584 (0xE00) bytes. An empty or larger ROM throws IllegalArgumentException
      // before any Session or thread exists.
      require(bytes.isNotEmpty() && bytes.size <= 0xE00)

      return Session(bytes)
    }
  }

  class Session(
    private val bytes: ByteArray,
  ) : CoreSession {
    /**
     * This thread is created per session and is shut down only in close.
     */
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "Nelkano-CHIP8") }
      .asCoroutineDispatcher()
    private val core = Chip8().also { chip8 ->
      chip8.loadRom(bytes)
    }
    /**
     * Lowercase hex with two characters per byte, so the digest is always 64 characters.
     */
    private val romSha256 = MessageDigest.getInstance("SHA-256")
      .digest(bytes).joinToString(separator = "") { "%02x".format(it) }

    /**
     * Only guards against a second close; closed itself is read and written on the session thread.
     */
    private val closing = AtomicBoolean()
    /**
     * Plain vars, safe only because every access happens inside withContext(thread).
     */
    private var paused = false
    private var closed = false
    override val capabilities = setOf(
      CoreCapability.SAVE_STATES,
      CoreCapability.RESET,
    )
    override val reference = SessionReference(UUID.randomUUID().toString(), 1L)
    override val timelinePort = object : CoreTimelinePort {
      override suspend fun capabilities() = CoreTimelineCapabilities(
        supported = true,
        coreFormat = "chip8-nc8s-v2-12cycles-60hz/1",
        maxStateBytes = 16384,
        inputCodes = (0..15).toList(),
        touch = false,
        limitations = listOf(
          "CHIP-8: exactly 12 CPU cycles and one timer tick per frame; held keys sampled at frame boundaries.",
          "Snapshots include memory, display, keypad, CPU, stack, timers and RNG; no battery, RTC, filesystem or network effects.",
        ),
        romSha256 = romSha256,
      )

      // Checks its own output, so a state that fails validation throws rather than being returned.
      // The hash is built the same way as romSha256.
      override suspend fun capture() = withContext(thread) {
        check(!closed)
        val bytes = core.saveState()
        validateChip8TimelineState(bytes)
        TimelineSnapshot(
          bytes,
          MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) },
        )
      }

      // Runs on the caller's thread with no closed check, since it only inspects the bytes.
      override suspend fun validate(bytes: ByteArray) {
        validateChip8TimelineState(bytes)
      }

      override suspend fun restore(bytes: ByteArray) = withContext(thread) {
        check(!closed)
        // A blob that fails validation never reaches loadState. Keys are not released here because
        // the next advance sets all 16 anyway.
        validateChip8TimelineState(bytes)
        core.loadState(bytes)
      }

      override suspend fun advance(input: TimelineInput): VideoFrame = withContext(thread) {
        check(!closed)
        // Key codes outside 0..15, or any touch input, throw IllegalArgumentException.
        require(input.keys.all { it in 0..0xF } && input.touch == null)
        // All 16 keys are set each step, so the keypad matches input.keys exactly. For example,
        // keys {1, 4} press those two and release the other 14, whatever was held before.
        repeat(0x10) { key ->
          if (key in input.keys) core.pressKey(key) else core.releaseKey(key)
        }
        repeat(12) { core.cycle() }
        core.updateTimers()
        pictureLocked(advanced = true)
      }

      override suspend fun picture() = withContext(thread) {
        check(!closed)
        pictureLocked()
      }
    }

    override suspend fun frame() = withContext(thread) {
      check(!closed)
      // While paused, the current display is still returned, but beep is false and emulatedNanos
      // is 0.
      if (!paused) {
        repeat(12) { core.cycle() }
        core.updateTimers()
      }

      VideoFrame(
        width = 64,
        height = 32,
        pixels = core.display.toList(),
        beep = !paused && core.soundTimer > 0,
        emulatedNanos = if (paused) 0L else 16_666_666L,
      )
    }

    override suspend fun key(code: Int, pressed: Boolean) =
      withContext(thread) {
        // Out-of-range codes return before the closed check, so they are ignored even after close.
        if (code !in 0..0xF) return@withContext

        check(!closed)
        // A press while paused is turned into a release, keeping the keypad empty as pause left
        // it.
        if (pressed && !paused) core.pressKey(code) else core.releaseKey(code)
      }

    override suspend fun pause() = withContext(thread) {
      check(!closed)
      paused = true
      // Keys held at pause time would otherwise stay pressed after resume.
      repeat(0x10) { core.releaseKey(it) }
    }

    override suspend fun resume() = withContext(thread) {
      check(!closed)
      paused = false
    }

    override suspend fun save() = withContext(thread) {
      check(!closed)
      core.saveState()
    }

    override suspend fun restore(bytes: ByteArray) = withContext(thread) {
      check(!closed)
      core.loadState(bytes)
      // A restored state may carry pressed keys; clearing them lets live input start from an empty
      // keypad.
      repeat(0x10) { core.releaseKey(it) }
    }

    override suspend fun reset() = withContext(thread) {
      check(!closed)
      // Reloads the same ROM bytes and leaves the paused flag as it was.
      core.loadRom(bytes)
    }

    override suspend fun close() {
      // Only the first caller proceeds. Later or concurrent calls return at once, even before the
      // first close has finished.
      if (!closing.compareAndSet(false, true)) return

      // The flags change on the session thread so they cannot race with a frame or key call
      // already queued there; the executor closes only after that, even when the return to a
      // cancelled caller throws.
      try {
        withContext(NonCancellable + thread) {
          if (!closed) {
            paused = true
            closed = true
            repeat(0x10) { core.releaseKey(it) }
          }
        }
      } finally {
        thread.close()
      }
    }

    /**
     * Must run on the session thread. Unlike frame, beep is not masked by paused.
     */
    private fun pictureLocked(advanced: Boolean = false) =
      VideoFrame(
        width = 64,
        height = 32,
        pixels = core.display.toList(),
        beep = core.soundTimer > 0,
        emulatedNanos = if (advanced) 16_666_666L else 0L,
      )
  }
}
