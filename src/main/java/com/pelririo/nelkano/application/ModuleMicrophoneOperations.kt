/*
 * Runs microphone capture sessions for modules, each identified by an owner string, and answers
 * their JSON calls. An owner must call start() to get a lease before call() accepts its requests.
 * Each capture is a handle whose coroutine reads PCM blocks from the platform into a bounded
 * queue, which read calls then drain. All maps, flags and handle fields are shared under guard. A
 * handle stays live only while its owner keeps the same lease object, the app is in the
 * foreground, nothing is closed and the handle is still registered; background(), release() and
 * shutdown() end live handles.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.MicrophoneCapture
import com.pelririo.nelkano.domain.MicrophonePlatform
import java.util.ArrayDeque
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sequence comes from the capture loop's counter, which starts at 0 for each handle, so gaps
 * show which blocks were dropped.
 */
private data class MicrophoneBlock(val sequence: Long, val bytes: ByteArray)

/**
 * The lease is the owner's lease object at creation time; a later start() for the same owner
 * replaces it, which makes this handle no longer live.
 */
private class MicrophoneHandle(
  val id: String,
  val owner: String,
  val lease: Any,
  val rate: Int,
  val blockMs: Int,
  val seconds: Int,
  val granted: () -> Boolean,
) {
  /**
   * Moves from "starting" to "capturing" to "stopped"; only the first two count as busy when a new
   * capture starts.
   */
  var state = "starting"
  var job: Job? = null
  var input: MicrophoneCapture? = null
  val queue = ArrayDeque<MicrophoneBlock>()
  /**
   * Counts every block enqueued, including ones later evicted; dropped counts those evictions.
   */
  var captured = 0L
  var dropped = 0L
  var error: String? = null
}

class ModuleMicrophoneOperations(
  private val platform: MicrophonePlatform,
  private val scope: CoroutineScope,
) {
  private val guard = Any()
  /**
   * Values are compared by identity, so each start() issues a fresh object.
   */
  private val leases = linkedMapOf<String, Any>()
  private val handles = linkedMapOf<String, MicrophoneHandle>()
  private var foreground = true
  private var closed = false

  /**
   * Releasing first stops this owner's old handles before the new lease replaces the old one;
   * after shutdown, check throws IllegalStateException.
   */
  fun start(owner: String) {
    release(owner)
    synchronized(guard) {
      check(!closed)
      leases[owner] = Any()
    }
  }

  /**
   * Handles are unregistered under the lock, while platform cancellation and closing inputs run
   * after it is released.
   */
  fun release(owner: String) {
    val released =
      synchronized(guard) {
        leases.remove(owner)
        // filter builds a separate list, so removing from handles inside onEach does not change
        // the collection being iterated.
        handles.values.filter { it.owner == owner }.onEach { handles.remove(it.id) }
      }
    platform.cancel(owner)
    released.forEach(::stop)
  }

  /**
   * Leases are kept, so owners can capture again after foreground().
   */
  fun background() {
    val released =
      synchronized(guard) {
        foreground = false
        handles.values.toList().also { handles.clear() }
      }
    platform.cancelAll()
    released.forEach(::stop)
  }

  /**
   * After shutdown the flag stays false.
   */
  fun foreground() = synchronized(guard) { if (!closed) foreground = true }

  /**
   * Clearing leases makes checkOwner reject every owner from now on.
   */
  fun shutdown() {
    background()
    synchronized(guard) {
      closed = true
      leases.clear()
    }
  }

  /**
   * granted() runs outside the lock; the identity checks end capture once the lease is replaced or
   * the handle is removed.
   */
  private fun live(handle: MicrophoneHandle) =
    scope.isActive && handle.granted() &&
      synchronized(guard) {
        foreground && !closed &&
          leases[handle.owner] === handle.lease && handles[handle.id] === handle
      }

  private fun checkOwner(owner: String, granted: () -> Boolean) {
    if (!granted() || !synchronized(guard) { !closed && leases.containsKey(owner) }) {
      throw IllegalStateException("module-revoked")
    }
  }

  /**
   * A handle owned by someone else reports the same error as an unknown id.
   */
  private fun handle(owner: String, id: String) =
    synchronized(guard) {
        handles[id]?.takeIf { it.owner == owner }
      } ?: throw IllegalStateException("microphone-handle-unavailable")

  /**
   * The input is detached under the lock, so whichever of stop and the capture loop's finally
   * takes it first is the one that closes it.
   */
  private fun stop(handle: MicrophoneHandle) {
    val input =
      synchronized(guard) {
        handle.state = "stopped"
        handle.queue.clear()
        handle.input.also { handle.input = null }
      }
    handle.job?.cancel()
    input?.runCatching { close() }
  }

  suspend fun call(
    owner: String,
    method: String,
    args: JSONArray,
    granted: () -> Boolean,
  ): Any {
    checkOwner(owner, granted)
    // The limits match the checks below; for example, 9,600 bytes = 48,000 Hz × 100 ms / 1,000 × 2
    // bytes per sample.
    if (method == "microphone.capabilities") {
      require(args.length() == 0)
      val capabilities = platform.capabilities()
      return JSONObject()
        .put("supported", capabilities.supported)
        .put("permission", capabilities.permission)
        .put("sampleRates", JSONArray(capabilities.sampleRates))
        .put("channels", 1)
        .put("format", "pcm-s16le")
        .put("maxBlockBytes", 9_600)
        .put("maxReadBlocks", 4)
        .put("maxQueuedBlocks", 32)
        .put("maxSeconds", 300)
        .put("recognition", false)
        .put("backgroundCapture", false)
        .put("maxActiveCaptures", 1)
    }
    // Every other method takes exactly one JSON object argument.
    require(args.length() == 1 && args.get(0) is JSONObject)
    val request = args.getJSONObject(0)
    if (method == "microphone.start") {
      ModuleAudioOperations.keys(request, emptySet(), setOf("sampleRate", "blockMs", "maxSeconds"))
      val rate = ModuleAudioOperations.integer(request.opt("sampleRate") ?: 16_000, 16_000, 48_000).toInt()
      require(rate in setOf(16_000, 24_000, 48_000))
      val blockMs = ModuleAudioOperations.integer(request.opt("blockMs") ?: 40, 20, 100).toInt()
      require(blockMs in setOf(20, 40, 100))
      val seconds = ModuleAudioOperations.integer(request.opt("maxSeconds") ?: 60, 1, 300).toInt()
      // Stopped handles stay registered until microphone.stop or release, so they still count
      // toward the 8-total and 2-per-owner limits.
      val handle =
        synchronized(guard) {
          check(foreground) { "microphone-background-unavailable" }
          require(handles.values.none { it.state == "starting" || it.state == "capturing" }) {
            "microphone-busy"
          }
          require(handles.size < 8) { "microphone-handle-limit" }
          require(handles.values.count { it.owner == owner } < 2) {
            "microphone-handle-limit"
          }
          // getValue throws if the owner's lease was removed after checkOwner.
          MicrophoneHandle(
              UUID.randomUUID().toString(),
              owner,
              leases.getValue(owner),
              rate,
              blockMs,
              seconds,
              granted,
            )
            .also { handles[it.id] = it }
        }
      val input =
        try {
          withContext(Dispatchers.IO) { platform.open(owner, rate) }
        } catch (error: Throwable) {
          synchronized(guard) { handles.remove(handle.id) }
          stop(handle)
          throw error
        }
      try {
        // live is checked again under the lock so that any stop racing with this step either finds
        // the input attached or causes this check to fail.
        if (!live(handle)) {
          input.close()
          throw IllegalStateException("module-revoked")
        }
        synchronized(guard) {
          if (!live(handle)) throw IllegalStateException("module-revoked")
          handle.input = input
          handle.state = "capturing"
        }
        // Starting lazily lets handle.job be set before the loop runs, so stop() can always cancel
        // it.
        val job =
          scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            // Pulls fixed-size 16-bit mono blocks until the time budget is spent or the handle is no longer live
            val blockBytes = rate * blockMs / 1_000 * 2
            val blockLimit = seconds * 1_000L / blockMs
            var sequence = 0L
            try {
              while (sequence < blockLimit && live(handle)) {
                val bytes = input.read(blockBytes)
                synchronized(guard) {
                  // When 32 blocks are queued, the oldest is evicted to make room.
                  if (handle.queue.size >= 32) {
                    handle.queue.removeFirst()
                    handle.dropped++
                  }
                  handle.queue.addLast(MicrophoneBlock(sequence++, bytes))
                  handle.captured++
                }
              }
            } catch (error: CancellationException) {
              throw error
            } catch (error: Throwable) {
              synchronized(guard) { handle.error = error.message }
            } finally {
              // Queued blocks stay readable; only the input is detached and closed.
              synchronized(guard) {
                handle.state = "stopped"
                handle.input.also { handle.input = null }
              }?.runCatching { close() }
            }
          }
        handle.job = job
        job.start()
        // If the handle was revoked while the job started, the catch below stops it.
        if (!live(handle)) throw IllegalStateException("module-revoked")
        return view(handle)
      } catch (error: Throwable) {
        synchronized(guard) { handles.remove(handle.id) }
        stop(handle)
        input.runCatching { close() }
        throw error
      }
    }
    // Stop and read both need an id; only read may also pass maxBlocks.
    ModuleAudioOperations.keys(
      request,
      setOf("id"),
      if (method == "microphone.read") setOf("maxBlocks") else emptySet(),
    )
    val handle = handle(owner, request.getString("id"))
    when (method) {
      "microphone.stop" ->
        return handle
          .also {
            synchronized(guard) { handles.remove(it.id) }
            // Cancels platform work for the whole owner, not only this handle.
            platform.cancel(owner)
          }
          .also(::stop)
          .let { true }
      "microphone.read" -> {
        val maxBlocks = ModuleAudioOperations.integer(request.opt("maxBlocks") ?: 4, 1, 4).toInt()
        // After capture ends on its own, the handle is still live, so the queued blocks stay
        // readable.
        val blocks =
          synchronized(guard) {
            if (!live(handle)) throw IllegalStateException("module-revoked")
            buildList {
              repeat(maxBlocks) {
                if (handle.queue.isNotEmpty()) add(handle.queue.removeFirst())
              }
            }
          }
        // If this final check fails, the blocks taken above have already left the queue.
        return view(handle)
          .put(
            "blocks",
            JSONArray(
              blocks.map {
                JSONObject()
                  .put("sequence", it.sequence)
                  .put("dataBase64", Base64.getEncoder().encodeToString(it.bytes))
              }
            ),
          )
          .also { if (!live(handle)) throw IllegalStateException("module-revoked") }
      }
      else -> throw IllegalArgumentException("unknown-microphone-operation")
    }
  }

  /**
   * Builds the snapshot under the lock so the counts and state are consistent with each other;
   * error appears only once the capture loop has set it.
   */
  private fun view(handle: MicrophoneHandle) =
    synchronized(guard) {
      JSONObject()
        .put("id", handle.id)
        .put("state", handle.state)
        .put("sampleRate", handle.rate)
        .put("channels", 1)
        .put("format", "pcm-s16le")
        .put("blockMs", handle.blockMs)
        .put("maxSeconds", handle.seconds)
        .put("queuedBlocks", handle.queue.size)
        .put("capturedBlocks", handle.captured)
        .put("droppedBlocks", handle.dropped)
        .also { json -> handle.error?.let { json.put("error", it) } }
    }
}
