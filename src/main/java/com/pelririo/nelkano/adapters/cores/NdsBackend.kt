/*
 * Wraps one native NDS emulator instance, addressed by a long handle, behind the EngineBackend
 * contract. Construction loads the ROM and optional battery data, and each frame steps emulation,
 * drains PCM audio and returns a picture. That picture is either a reference to a host surface or
 * ARGB copies made through NdsFramePresentation. surfaceActive picks the path, and whenever its
 * answer flips the cached ARGB picture is invalidated. Save states pass through a temporary file
 * in the working directory. Optional QA timing from NdsHostFrameMetrics wraps the frame stages
 * only while a session is started.
 */
package com.pelririo.nelkano.adapters.cores

import android.os.Debug
import android.util.Log
import com.pelririo.nelkano.adapters.nativebridge.NdsNative
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.FrameBudget
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import org.json.JSONObject
import java.io.File

internal class NdsBackend(
    rom: String,
    private val directory: File,
    ram: ByteArray?,
    private val host: NdsSurfaceHost? = null,
) : EngineBackend {
  override val ownerFrameContextAllowed = true

  override val capabilities =
      setOf(
          CoreCapability.SAVE_STATES,
          CoreCapability.PERSISTENT_SAVES,
          CoreCapability.DUAL_SCREEN,
          CoreCapability.TOUCH_INPUT,
          CoreCapability.RESET,
      )

  override val diagnosticHostWaitsAllowed: Boolean
    get() = host?.debuggable == true

  /**
   * This is a var so that a failed init and close can set it to zero, and close checks for zero so
   * it does not destroy the instance twice.
   */
  private var handle = NdsNative.create(directory.path)
  private val batteryFile = File(directory, "battery.sav")
  private var composed = false
  private var surfaceEnabled = false
  private var surfaceFailed = false
  private var hostWaits: NdsHostFrameMetrics? = null
  private var lastHostWaits: JSONObject? = null

  /**
   * published turns true only after the last step, so any failure lets finally close the host and
   * destroy the native instance instead of leaking it. The ram bytes overwrite battery.sav before
   * they are loaded as backup.
   */
  init {
    var published = false
    try {
      check(handle != 0L && NdsNative.loadRom(handle, rom))
      if (ram != null) {
        batteryFile.writeBytes(ram)
        check(NdsNative.loadBackup(handle, batteryFile.path))
      }
      NdsNative.setRendererActive(handle, true)
      host?.attach(handle)
      host?.enabled(surfaceActive())
      published = true
    } finally {
      if (!published) {
        host?.close()
        if (handle != 0L) NdsNative.destroy(handle)
        handle = 0L
      }
    }
  }

  /**
   * These are declared after init, so they are built only once native setup has succeeded. Their
   * lambdas read handle when called, so after close they pass zero.
   */
  private val probe = NdsProbe(File(rom)) { address, length -> NdsNative.readMemory(handle, address, length) }
  private val presentation = NdsFramePresentation(
      copyFrames = { top, bottom -> NdsNative.copyFramesArgb(handle, top, bottom) },
      copyFramesIfChanged = { top, bottom -> NdsNative.copyFramesArgbIfChanged(handle, top, bottom) },
      setRendererActive = { active -> NdsNative.setRendererActive(handle, active) },
  )

  /**
   * surfaceEnabled starts false, so frames use ARGB copies unless a debuggable host turns the
   * surface on through the QA probe. A composed presentation or an earlier refused request also
   * forces copies.
   */
  private fun surfaceActive(): Boolean = surfaceEnabled && !composed && !surfaceFailed && host != null

  /**
   * Each payload is parsed as a JSON object that must be empty, except for the surface toggle.
   * Unknown operations fall through to NdsProbe.
   */
  override fun probe(operation: String, payload: String): String {
    return when (operation) {
      "performance.snapshot" -> {
        require(JSONObject(payload).length() == 0) { "invalid-performance-payload" }
        JSONObject().put("diagnostic", NdsNative.performanceSummary(handle)).toString()
      }
      "qa.jit.code-map" -> {
        check(host?.debuggable == true) { "debug-qa-only" }
        require(JSONObject(payload).length() == 0) { "invalid-code-map-payload" }
        NdsNative.jitCodeMap(handle)
      }
      "qa.presentation.surface" -> {
        check(host != null && host.debuggable) { "debug-qa-only" }
        val body = JSONObject(payload)
        require(body.length() == 1 && body.has("enabled") && body.get("enabled") is Boolean) { "invalid-surface-payload" }
        val before = surfaceActive()
        surfaceEnabled = body.getBoolean("enabled")
        // A new toggle clears the failure flag, so a surface that refused a frame gets retried.
        surfaceFailed = false
        // Dropping the cached picture makes the next ARGB frame a full copy rather than an
        // if-changed copy against a stale picture.
        if (before != surfaceActive()) presentation.invalidate()
        host.enabled(surfaceActive())
        JSONObject()
            .put("enabled", surfaceEnabled)
            .put("active", surfaceActive())
            .put("composed", composed)
            .put("ready", host.ready)
            .put("generation", host.generation)
            .put("failed", surfaceFailed)
            .put("defaultEnabled", false)
            .toString()
      }
      "qa.native-waits.start", "qa.native-waits.read", "qa.native-waits.stop" -> {
        check(diagnosticHostWaitsAllowed) { "debug-qa-only" }
        require(JSONObject(payload).length() == 0) { "invalid-native-waits-payload" }
        if (operation == "qa.native-waits.start") {
          hostWaits = NdsHostFrameMetrics(System::nanoTime) { Debug.threadCpuTimeNanos() }
          lastHostWaits = null
        }
        // Start and read report the running counters as enabled; stop reports them as disabled,
        // keeps the final totals and stores them for later reads.
        val snapshot = hostWaits?.snapshot(enabled = operation != "qa.native-waits.stop")
            ?: lastHostWaits
            ?: JSONObject().put("schema", "nelkano.nds.native-host-waits.v1").put("enabled", false)
        if (operation == "qa.native-waits.stop") {
          lastHostWaits = snapshot
          hostWaits = null
        }
        snapshot.toString()
      }
      else -> probe.call(operation, payload)
    }
  }

  override fun diagnostic(): String = NdsNative.performanceSummary(handle)

  override fun frame(advance: Boolean): VideoFrame = frame(advance, FrameBudget())

  override fun frame(advance: Boolean, budget: FrameBudget): VideoFrame {
    // With no started metrics session, frames skip every timing wrapper.
    val timings = hostWaits ?: return produceFrame(advance, budget, null)
    return timings.measure(NdsHostFrameMetrics.Stage.FRAME) { produceFrame(advance, budget, timings) }
  }

  private fun produceFrame(
      advance: Boolean,
      budget: FrameBudget,
      timings: NdsHostFrameMetrics?,
  ): VideoFrame {
    val plan = NdsFrameTiming.plan(budget)
    val emulatedCycles = when {
      !advance -> 0L
      timings == null -> NdsNative.stepVideoCycles(handle, plan.cycles, plan.workNanos)
      else -> timings.measure(NdsHostFrameMetrics.Stage.STEP) {
        NdsNative.stepVideoCycles(handle, plan.cycles, plan.workNanos)
      }
    }
    // Zero cycles on an advancing frame together with nonzero fault flags means the core has
    // halted, so this logs and throws instead of returning frozen frames. Zero cycles with no
    // faults carries on normally.
    if (advance && emulatedCycles == 0L) {
      val faults = NdsNative.debugFaultFlags(handle)
      if (faults != 0) {
        val summary = "NDS detenido: ${NdsNative.debugSummary(handle)}"
        Log.e("NelkanoNdsFault", summary)
        throw IllegalStateException(summary)
      }
    }
    val pcm = when {
      !advance -> ByteArray(0)
      timings == null -> NdsNative.drainAudioPcm16(handle)
      else -> timings.measure(NdsHostFrameMetrics.Stage.AUDIO) {
        NdsNative.drainAudioPcm16(handle)
      }
    }
    if (advance) timings?.advanced(emulatedCycles, pcm.size)
    val sampleRate = NdsNative.audioSampleRateHz(handle)
    val frameEmulatedNanos = NdsFrameTiming.elapsedNanos(emulatedCycles)
    // When timings is null the safe call yields null, and the frame is presented without timing.
    return timings?.measure(NdsHostFrameMetrics.Stage.PICTURE) {
      presentFrame(advance, pcm, sampleRate, frameEmulatedNanos)
    } ?: presentFrame(advance, pcm, sampleRate, frameEmulatedNanos)
  }

  private fun presentFrame(
      advance: Boolean,
      pcm: ByteArray,
      sampleRate: Int,
      frameEmulatedNanos: Long,
  ): VideoFrame {
    // If the host accepts the request, the picture lives on its surface. The frame then carries
    // only the surface id and two empty 256x192 screen arrays stacked to 256x384.
    if (surfaceActive()) {
      val activeHost = checkNotNull(host)
      if (activeHost.requestFrame()) {
        return VideoFrame(256, 384, pcm = pcm,
            sampleRate = sampleRate, surface = SurfaceReference(activeHost.id),
            emulatedNanos = frameEmulatedNanos,
            screens = listOf(
                VideoScreen(256, 192, IntArray(0)),
                VideoScreen(256, 192, IntArray(0)),
            ))
      }
      // A refused request marks the surface failed until the QA toggle is sent again. It also
      // turns the host off and forces a full ARGB copy on the fallback path.
      surfaceFailed = true
      activeHost.enabled(false)
      presentation.invalidate()
    }
    return presentation.frame(advance, pcm, sampleRate, frameEmulatedNanos)
  }

  /**
   * The host and the cache are touched only when the composed flag changes which picture path is
   * active.
   */
  override fun presentation(composed: Boolean) {
    val before = surfaceActive()
    this.composed = composed
    if (before != surfaceActive()) {
      presentation.invalidate()
      host?.enabled(surfaceActive())
    }
  }

  override fun setPaused(paused: Boolean) {
    host?.paused(paused)
  }

  /**
   * With advance false, this forces a full copy with the renderer paused and returns combined ARGB
   * with no audio.
   */
  override fun captureFrame(): VideoFrame =
      presentation.frame(false, ByteArray(0), NdsNative.audioSampleRateHz(handle), 0L)

  override fun key(code: Int, pressed: Boolean) {
    // Host key codes mapped to native NDS button indices.
    val button = when (code) {
      20 -> 0
      21 -> 1
      26 -> 2
      27 -> 3
      19 -> 4
      18 -> 5
      16 -> 6
      17 -> 7
      25 -> 8
      24 -> 9
      22 -> 10
      23 -> 11
      else -> return
    }
    NdsNative.setButton(handle, button, pressed)
  }

  override fun touch(x: Int, y: Int, pressed: Boolean) = NdsNative.setTouch(handle, x, y, pressed)

  /**
   * The native save writes a file that is read back here, and finally deletes it even when the
   * save fails, so transfer.state does not linger.
   */
  override fun save(): ByteArray {
    val file = File(directory, "transfer.state")
    return try {
      check(NdsNative.saveState(handle, file.path))
      file.readBytes()
    } finally {
      file.delete()
    }
  }

  /**
   * The final totals are kept together with the reason, so later native-waits reads show why
   * timing stopped.
   */
  private fun invalidateHostWaits(reason: String) {
    hostWaits?.let { lastHostWaits = it.snapshot(enabled = false, reason = reason) }
    hostWaits = null
  }

  override fun restore(bytes: ByteArray) {
    invalidateHostWaits("restore")
    val file = File(directory, "transfer.state")
    try {
      file.writeBytes(bytes)
      // The picture is invalidated before the state loads, so the next frame copies fully.
      presentation.invalidate()
      check(NdsNative.loadState(handle, file.path))
    } finally {
      file.delete()
    }
  }

  /**
   * saveBackup must succeed, and the result is null when no battery file was written.
   */
  override fun battery(): ByteArray? {
    check(NdsNative.saveBackup(handle, batteryFile.path))
    return if (batteryFile.exists()) batteryFile.readBytes() else null
  }

  override fun reset() {
    invalidateHostWaits("reset")
    presentation.invalidate()
    NdsNative.reset(handle)
  }

  /**
   * Timing stops first, then the host closes before the native instance is destroyed. Because the
   * handle is zeroed, a second close does nothing native.
   */
  override fun close() {
    invalidateHostWaits("close")
    if (handle != 0L) {
      host?.close()
      NdsNative.setRendererActive(handle, false)
      NdsNative.destroy(handle)
      handle = 0L
    }
  }
}
