/*
 * Runs a typed packet protocol between two PS1 netplay peers, sending through a CableDataPeer and
 * reading from an incoming channel. Every packet is one type byte followed by its payload. Each
 * receive takes the next queued packet and throws unless its type and exact length match, so both
 * sides must make matching calls in the same order. negotiate measures round trips to agree on
 * refresh rate and input delay. Cards and states travel as a hashed header followed by chunks, and
 * pad packets carry a frame number with a key bitmask.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.domain.Ps1CardImage
import com.pelririo.nelkano.domain.Ps1PadKeys
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.ceil
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class Ps1NetplayWire(
    private val peer: CableDataPeer,
    private val incoming: Channel<ByteArray>
) {
    data class Timing(val refreshHz: Int, val delayFrames: Int)
    data class Input(val frame: Int, val mask: Long)

    /**
     * Role 0 runs eight numbered ping/pong round trips, timed in milliseconds, then sends the
     * chosen timing. Any other role echoes the pings in order and checks the config it receives.
     * Both sides share the 10-second limit, so a silent peer ends in a timeout exception.
     */
    suspend fun negotiate(role: Int, refresh: Int): Timing = withTimeout(10_000) {
        if (role == 0) {
            require(refresh == 50 || refresh == 60)
            val rtts = ArrayList<Double>(8)
            repeat(8) { seq ->
                val started = System.nanoTime()
                send(Ping, byteArrayOf(seq.toByte()))
                val reply = receive(Pong, 1)
                require(reply[1].toInt() == seq)
                rtts.add((System.nanoTime() - started) / 1_000_000.0)
                delay(15)
            }
            val timing = chooseTiming(refresh, rtts)
            send(Config, byteArrayOf(timing.refreshHz.toByte(), timing.delayFrames.toByte()))
            timing
        } else {
            repeat(8) { seq ->
                val ping = receive(Ping, 1)
                require(ping[1].toInt() == seq)
                send(Pong, byteArrayOf(seq.toByte()))
            }
            val config = receive(Config, 2)
            val received = Timing(config[1].toInt(), config[2].toInt())
            require(received.refreshHz == 50 || received.refreshHz == 60)
            require(received.delayFrames in 1..MaxDelay)
            received
        }
    }

    suspend fun sendCard(card: ByteArray) {
        // Called only so that a bad image throws before anything is sent; its return value is
        // unused and the original array goes out.
        Ps1CardImage.copyValidated(card)
        sendBlob(Card, card, Ps1CardImage.SIZE)
    }

    suspend fun receiveCard(): ByteArray = Ps1CardImage.copyValidated(readBlob(Card, Ps1CardImage.SIZE, Ps1CardImage.SIZE))

    suspend fun sendState(state: ByteArray) = sendBlob(State, state, MaxState)

    suspend fun receiveState(): ByteArray = readBlob(State, 1, MaxState)

    suspend fun sendReady() = send(Ready)

    suspend fun awaitReady() {
        receive(Ready, 0)
    }

    suspend fun sendStart() = send(Start)

    suspend fun awaitStart() {
        receive(Start, 0)
    }

    suspend fun sendPad(input: Input) = send(Pad, ByteBuffer.allocate(12).putInt(input.frame).putLong(input.mask).array())

    /**
     * Offset 1 skips the type byte. The 12 payload bytes are a big-endian frame int followed by
     * the mask long, and any bit outside the allowed keys rejects the packet.
     */
    suspend fun receivePad(): Input = ByteBuffer.wrap(receive(Pad, 12), 1, 12).run {
        Input(int, long).also {
            require(it.frame >= 0 && it.mask and AllowedMask == it.mask) { "Entrada de PS1 inválida." }
        }
    }

    private suspend fun sendBlob(type: Int, bytes: ByteArray, max: Int) {
        require(bytes.size in 1..max)
        // The header payload is 36 bytes: the 4-byte size, then the 32-byte SHA-256 digest.
        send(type, ByteBuffer.allocate(36).putInt(bytes.size).put(hash(bytes)).array())
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(bytes.size, offset + ChunkBytes)
            send(Chunk, bytes.copyOfRange(offset, end))
            offset = end
        }
    }

    private suspend fun readBlob(type: Int, min: Int, max: Int): ByteArray {
        val header = ByteBuffer.wrap(receive(type, 36), 1, 36)
        val size = header.int
        require(size in min..max) { "Tamaño de estado de PS1 inválido." }
        val expected = ByteArray(32).also { header.get(it) }
        val result = ByteArray(size)
        var offset = 0
        while (offset < result.size) {
            // Each chunk must be exactly the remaining size capped at ChunkBytes, so both sides
            // need the same chunk size. For example, a 25,000-byte state arrives as 12,000, 12,000
            // and 1,000.
            val packet = receive(Chunk, minOf(result.size - offset, ChunkBytes))
            packet.copyInto(result, offset, 1)
            offset += packet.size - 1
        }
        // The digest covers the reassembled bytes, so corrupted content fails here even when every
        // length matched.
        require(hash(result).contentEquals(expected)) { "La copia del estado de PS1 no coincide." }
        return result
    }

    private suspend fun send(type: Int, payload: ByteArray = ByteArray(0)) =
        peer.send(byteArrayOf(type.toByte()) + payload)

    private suspend fun receive(type: Int, length: Int? = null): ByteArray {
        val packet = incoming.receive()
        require(
            packet.isNotEmpty() &&
                packet[0].toInt() == type &&
                (length == null || packet.size == length + 1)
        ) { "El otro dispositivo usa un protocolo de PS1 incompatible." }
        return packet
    }

    companion object {
        private const val ChunkBytes = 12_000
        /**
         * The largest packet: a full chunk plus its type byte.
         */
        const val MaxPacket = ChunkBytes + 1
        private const val MaxState = 8 * 1024 * 1024
        private const val MaxDelay = 6
        private const val Ping = 1
        private const val Pong = 2
        private const val Config = 3
        private const val Card = 4
        private const val State = 5
        private const val Chunk = 6
        private const val Ready = 7
        private const val Start = 8
        private const val Pad = 9
        private val AllowedMask = mask(Ps1PadKeys.allowed)

        private fun hash(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        fun mask(keys: Set<Int>): Long =
            keys.filter { it in Ps1PadKeys.allowed }.fold(0L) { acc, key -> acc or (1L shl key) }

        /**
         * Inverts mask in the allowed set's iteration order, ignoring bits for keys outside that
         * set.
         */
        fun keys(mask: Long): Set<Int> = Ps1PadKeys.allowed.filterTo(linkedSetOf()) { mask and (1L shl it) != 0L }

        fun chooseTiming(refresh: Int, samples: List<Double>): Timing {
            require(refresh == 50 || refresh == 60)
            require(samples.isNotEmpty() && samples.all { it.isFinite() && it >= 0.0 })
            val maxRtt = samples.max()
            val jitter = maxRtt - samples.min()
            // Half the worst round trip plus half the jitter and an 8 ms margin, converted to frames.
            val delay = ceil((maxRtt / 2 + jitter / 2 + 8) * refresh / 1_000).toInt().coerceAtLeast(1)
            // For example, refresh 60 with samples from 20 to 40 ms gives 20 + 10 + 8 = 38 ms,
            // which is 2.28 frames and rounds up to 3. Anything above 6 frames throws.
            require(delay <= MaxDelay) { "La latencia de esta conexión es demasiado alta para PS1." }
            return Timing(refresh, delay)
        }
    }
}
