/*
 * Bridges local TCP sockets and a JSON control channel onto a message transport reached through an
 * attached CableDataPeer, prefixing each message with a one-byte stream id: 0 and 1 for socket
 * data, 2 for control. For each socket, pump starts a reader coroutine that forwards socket bytes
 * to the peer and a writer coroutine that drains that stream's incoming channel into the socket.
 * Every send suspends until attach supplies the peer. Any error ends in fail, which keeps only the
 * first message and closes the whole tunnel.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CableDataPeer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/** Multiplexes the bootstrap pipe, which becomes core stream zero, and one loopback link. */
internal class CableSocketTunnel(parent: CoroutineScope) : AutoCloseable {
  /**
   * A child of the parent's Job, so close can cancel every coroutine here without cancelling the
   * parent.
   */
  private val ioJob = SupervisorJob(parent.coroutineContext[Job])
  private val scope = CoroutineScope(parent.coroutineContext + ioJob + Dispatchers.IO)
  private val resources = LocalLinkBootstrap.Resources()
  private val peer = CompletableDeferred<CableDataPeer>()
  /**
   * One channel per socket stream, indexed by the id byte. When a channel is full, receive fails
   * the tunnel instead of blocking.
   */
  private val incoming = List(2) { Channel<ByteArray>(256) }
  private val control = Channel<JSONObject>(32)
  /**
   * Only the first failure is stored. Later calls lose the compareAndSet.
   */
  private val failure = AtomicReference<String?>(null)
  private var bootstrapPipe: Socket? = null
  @Volatile private var closed = false
  @Volatile private var bootstrapFinished = false

  fun error(): String? = failure.get()

  fun attach(value: CableDataPeer) {
    check(peer.complete(value)) { "cable-peer-already-attached" }
  }

  fun fail(message: String) {
    // Once closed, further failures are ignored, so error() keeps reporting the original cause.
    if (!closed && failure.compareAndSet(null, message)) close()
  }

  fun receive(bytes: ByteArray) {
    if (closed) return
    try {
      // A cable message carries the stream id plus its payload.
      require(bytes.size in 2..16_385) { "cable-message-size" }
      if (bytes[0] == 2.toByte()) {
        // Control messages stay one compact JSON object per transport message.
        require(bytes.size <= 4097)
        val message = JSONObject(String(bytes.copyOfRange(1, bytes.size), Charsets.UTF_8))
        if (message.optString("type") == "ping") {
          val id = message.getInt("id")
          // The ids 0 to 4 match the five samples that negotiateDelay sends.
          require(id in 0 until 5)
          // The pong is sent from a coroutine because receive cannot suspend, and sendControl
          // waits for the peer.
          scope.launch {
            guarded {
              sendControl(JSONObject().put("type", "pong").put("id", id))
            }
          }
          return
        }
        // Other control messages queue for negotiateDelay's control.receive calls.
        check(control.trySend(message).isSuccess) { "cable-control-queue-full" }
        return
      }

      require(bytes[0] in 0..1) { "cable-stream-invalid" }
      // After finishBootstrap, stream-0 data is dropped because its channel is closed.
      if (bytes[0] == 0.toByte() && bootstrapFinished) return
      check(incoming[bytes[0].toInt()].trySend(bytes.copyOfRange(1, bytes.size)).isSuccess) {
        "cable-receive-queue-full"
      }
    } catch (exception: Exception) {
      fail(exception.message ?: "cable-invalid-packet")
    }
  }

  /**
   * Role 0 measures the link and picks the delay; any other role waits for that choice and
   * acknowledges it. The whole exchange must finish within 15 s.
   */
  suspend fun negotiateDelay(role: Int): Int = withTimeout(15_000) {
    if (role == 0) {
      // Each sample is a ping round trip in milliseconds. The timer is read before the 10 ms
      // pause, so the pause is not measured.
      val samples = (0 until 5).map {
        val start = System.nanoTime()
        sendControl(JSONObject().put("type", "ping").put("id", it))
        val response = control.receive()
        check(response.getString("type") == "pong" && response.getInt("id") == it) { "cable-timing-protocol" }
        (System.nanoTime() - start).toDouble() / 1_000_000.0.also { delay(10) }
      }
      val halfRoundTrip = samples.max() / 2.0
      val jitter = samples.max() - samples.min()
      // With samples of 30 to 40 ms: 20 + 10 + 20 = 50, and 50 / 16.743 ≈ 2.99, which rounds up to
      // 3 and is clamped to 4. With samples of 40 to 80 ms: 40 + 40 + 20 = 100, which gives 5.97
      // and rounds up to 6.
      val delayFrames = ceil((halfRoundTrip + jitter + 20.0) / 16.743).toInt().coerceIn(4, 12)
      sendControl(JSONObject().put("type", "timing").put("delayFrames", delayFrames))
      val acknowledgement = control.receive()
      check(acknowledgement.optString("type") == "timing-ready" &&
        acknowledgement.optInt("delayFrames") == delayFrames) { "cable-timing-protocol" }
      delayFrames
    } else {
      val timing = control.receive()
      val delayFrames = timing.getInt("delayFrames")
      // The responder accepts only the same 4 to 12 range that the initiator clamps to.
      require(timing.optString("type") == "timing" && delayFrames in 4..12) { "cable-timing-protocol" }
      sendControl(JSONObject().put("type", "timing-ready").put("delayFrames", delayFrames))
      delayFrames
    }
  }

  private suspend fun sendControl(value: JSONObject) {
    val payload = value.toString().toByteArray(Charsets.UTF_8)
    require(payload.size <= 4_096)
    peer.await().send(byteArrayOf(2) + payload)
  }

  private suspend fun guarded(action: suspend () -> Unit) {
    try {
      action()
    } catch (timeout: TimeoutCancellationException) {
      // TimeoutCancellationException is a CancellationException, so it must be caught first. Other
      // cancellations are rethrown so that scope cancellation still propagates.
      if (coroutineContext.isActive) {
        fail("Se agotó el tiempo de espera del cable link.")
      }
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (exception: Exception) {
      fail(exception.message ?: "cable-transport-error")
    }
  }

  private fun loopback(): InetAddress = InetAddress.getByName("127.0.0.1")

  fun bootstrap(): Socket {
    // Bootstrap may run only once.
    check(bootstrapPipe == null)
    // A one-connection loopback server pairs two sockets. The caller gets the bridge end, and the
    // pipe end is pumped as stream 0.
    val server = resources.own(ServerSocket(0, 1, loopback()))
    val bridge = resources.own(Socket(loopback(), server.localPort))
    val pipe = resources.own(server.accept())
    server.close()
    bridge.tcpNoDelay = true
    bootstrapPipe = pipe
    pump(0, pipe)
    return bridge
  }

  /** Stop forwarding bootstrap frames and end the bootstrap writer without closing the tunnel. */
  fun finishBootstrap() {
    bootstrapFinished = true
    // Closing the channel lets the writer deliver any queued data and then leave its loop.
    incoming[0].close()
  }

  /**
   * Returns the ephemeral port at once. The single accepted connection, made later, becomes stream
   * 1.
   */
  fun nativeGuestPort(): Int {
    val server = resources.own(ServerSocket(0, 1, loopback()))
    scope.launch {
      guarded {
        val socket = resources.own(server.accept())
        server.close()
        pump(1, socket)
      }
    }
    return server.localPort
  }

  fun connectNativeHost(port: Int) {
    scope.launch {
      guarded {
        var socket: Socket? = null
        // Retry until the core's loopback port accepts or the deadline passes.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (socket == null && !closed) {
          if (System.nanoTime() >= deadline) error("No se pudo abrir el enlace local del core.")
          val candidate = resources.own(Socket())
          try {
            candidate.connect(InetSocketAddress(loopback(), port), 250)
            socket = candidate
          } catch (_: IOException) {
            candidate.close()
            delay(10)
          }
        }
        // If the tunnel closed before a connection succeeded, nothing is pumped.
        if (socket != null) pump(1, socket)
      }
    }
  }

  private fun pump(stream: Int, socket: Socket) {
    socket.tcpNoDelay = true
    scope.launch {
      guarded {
        try {
          val buffer = ByteArray(8192)
          val input = socket.getInputStream()
          while (isActive && !closed) {
            val read = input.read(buffer)
            if (read < 0) {
              // Once bootstrap has finished, the bootstrap socket closing is expected.
              if (stream == 0 && bootstrapFinished) break
              // The thrown exception reaches guarded, which turns it into fail.
              error("El enlace del core se ha cerrado.")
            }
            // A read copies at most 8192 bytes, so a data message is at most 8193 bytes, well
            // under receive's limit.
            if (read > 0) peer.await().send(byteArrayOf(stream.toByte()) + buffer.copyOf(read))
          }
        } catch (exception: Exception) {
          // After bootstrap finishes, errors on stream 0 are swallowed so they cannot fail the
          // tunnel.
          if (stream != 0 || !bootstrapFinished) throw exception
        }
      }
    }
    scope.launch {
      guarded {
        try {
          // The loop ends when finishBootstrap closes the channel or close cancels it.
          socket.getOutputStream().let { output ->
            for (data in incoming[stream]) {
              output.write(data)
              output.flush()
            }
          }
        } catch (exception: Exception) {
          if (stream != 0 || !bootstrapFinished) throw exception
        }
      }
    }
  }

  override fun close() {
    if (closed) return
    closed = true
    // Closing the owned sockets first unblocks any reads and accepts stuck in I/O. The channels,
    // the peer and the job are cancelled after that.
    resources.close()
    incoming.forEach(Channel<ByteArray>::cancel)
    control.cancel()
    // Cancelling the deferred makes any pending peer.await() throw instead of waiting forever.
    peer.cancel()
    ioJob.cancel()
  }
}
