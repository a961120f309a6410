/*
 * Exchanges length-framed packets with an external engine over a pair of streams, each packet
 * being magic, operation, sequence number, payload size and payload. call runs one exchange at a
 * time under a lock and arms a watchdog deadline that disposes the channel. It writes the request,
 * then reads packets, answering engine file requests through the optional NativeEngineFiles set by
 * storage until its own reply arrives. A zero status returns the reply stream; otherwise a
 * NativeEngineRemoteException is thrown, the only failure that leaves the channel open.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class NativeEngineChannel(
    input: InputStream,
    output: OutputStream,
    private val terminate: () -> Unit,
) {
    companion object {
        const val MAGIC = 0x4E4B5031
        const val MAX_PACKET = 32 * 1024 * 1024
        /**
         * One daemon thread shared by every channel fires the deadlines without keeping the JVM
         * alive.
         */
        private val watchdog = Executors.newScheduledThreadPool(1) { Thread(it, "native-engine-deadline").apply { isDaemon = true } }
    }

    private val reader = DataInputStream(BufferedInputStream(input))
    private val writer = DataOutputStream(BufferedOutputStream(output))
    /**
     * Holding this lock for a whole exchange keeps sequence numbers and stream reads from
     * interleaving between callers.
     */
    private val gate = Any()
    private val closed = AtomicBoolean()
    /**
     * Stays null until storage is called; engine file requests are then answered with -1 and 0.
     */
    private var files: NativeEngineFiles? = null
    /**
     * Pre-incremented per request, so the first call uses 1 and 0 stays free for engine file
     * requests.
     */
    private var sequence = 0L

    fun storage(directory: java.io.File) {
        files = NativeEngineFiles(directory) { !closed.get() }
    }

    suspend fun call(
        op: Int,
        body: DataOutputStream.() -> Unit = {},
    ): DataInputStream = runInterruptible(Dispatchers.IO) {
        synchronized(gate) {
            check(!closed.get()) { "native-engine-closed" }
            // The engine is torn down if it does not answer in time; slower operations get a longer deadline.
            val deadline = watchdog.schedule(
                { dispose() },
                if (op == 2 || op == 5 || op == 6) 30L else 10L,
                TimeUnit.SECONDS,
            )
            try {
                val output = ByteArrayOutputStream()
                DataOutputStream(output).use { data ->
                    data.body()
                }
                val payload = output.toByteArray()
                // An oversized body fails here, before sending, yet still disposes the channel
                // through the catch below.
                require(payload.size <= MAX_PACKET)
                val request = ++sequence
                send(op, request, payload)
                while (true) {
                    check(reader.readInt() == MAGIC) { "native-protocol-magic" }
                    val receivedOperation = reader.readInt()
                    val receivedSequence = reader.readLong()
                    val size = reader.readInt()
                    // The size is bounded before the buffer is allocated.
                    require(size in 0..MAX_PACKET) { "native-packet-quota" }
                    val received = ByteArray(size)
                    reader.readFully(received)
                    // Operation 100 with sequence 0 is a file request from the engine, answered before the reply arrives.
                    if (receivedOperation == 100 && receivedSequence == 0L) {
                        val reply = ByteArrayOutputStream()
                        DataOutputStream(reply).use { data ->
                            val storage = files
                            if (storage == null) {
                                data.writeLong(-1L)
                                data.writeInt(0)
                            } else {
                                storage.execute(DataInputStream(ByteArrayInputStream(received)), data)
                            }
                        }
                        send(100, 0L, reply.toByteArray())
                        continue
                    }
                    // Any other packet means the streams are out of step, which the catch below
                    // treats as fatal.
                    require(receivedOperation == op && receivedSequence == request) { "native-protocol-sequence" }
                    val result = DataInputStream(ByteArrayInputStream(received))
                    // The result is returned positioned after this status int, so callers read
                    // only their own fields.
                    if (result.readInt() == 0) {
                        deadline.cancel(false)
                        return@synchronized result
                    }
                    val error = result.nativeString()
                    throw NativeEngineRemoteException(error)
                }
                @Suppress("UNREACHABLE_CODE")
                error("unreachable")
            } catch (failure: Throwable) {
                if (failure !is NativeEngineRemoteException) {
                    // A remote error arrives in a fully read packet, so the streams stay aligned
                    // and the channel can be reused.
                    dispose()
                }
                throw failure
            } finally {
                // Runs on every exit; if the watchdog already fired, dispose has closed the
                // streams, so a blocked read fails instead of hanging.
                deadline.cancel(false)
            }
        }
    }

    /**
     * Flushing at the end sends the header and payload as one complete packet; callers hold gate.
     */
    private fun send(operation: Int, request: Long, payload: ByteArray) {
        writer.writeInt(MAGIC)
        writer.writeInt(operation)
        writer.writeLong(request)
        writer.writeInt(payload.size)
        writer.write(payload)
        writer.flush()
    }

    fun dispose() {
        // compareAndSet lets the watchdog and a caller race here while cleanup runs once, and
        // runCatching keeps a failing step from skipping the rest.
        if (closed.compareAndSet(false, true)) {
            runCatching { terminate() }
            runCatching { reader.close() }
            runCatching { writer.close() }
        }
    }

    suspend fun shutdown() {
        try {
            // Operation 11 is sent only while open; the channel is disposed whether it succeeds or
            // fails.
            if (!closed.get()) call(11)
        } catch (failure: Throwable) {
            dispose()
            throw failure
        }
        dispose()
    }
}
