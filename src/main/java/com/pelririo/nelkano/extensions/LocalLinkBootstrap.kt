/*
 * Bootstraps a two-device link over a local network. One side encodes an invitation code holding
 * private IPv4 addresses, a port and a random nonce, and the other decodes it and tries each
 * address in turn. Over the resulting socket, host and guest trade hello messages that must agree
 * on nonce, protocol, state format and ROM hash. They then swap save states checked by size and
 * SHA-256, and the host announces a native port and clock epoch. Both sides advance in lockstep,
 * each waiting for the other's phase message, and every blocking step is bounded by one shared
 * nanoTime deadline.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object LocalLinkBootstrap {
    /**
     * Upper bound on a transferred state (4 × 1024 × 1024 = 4,194,304 bytes), applied even when
     * the spec allows more.
     */
    const val MaxStateBytes = 4 * 1024 * 1024
    const val TimeoutMillis = 90_000L
    private const val Prefix = "NL1."
    /**
     * Bounds every length-prefixed JSON message and the decoded invitation payload.
     */
    private const val MaxHeaderBytes = 4096

    data class Invitation(val addresses: List<String>, val port: Int, val nonce: String)

    // Owns sockets for a link attempt so they can all be closed when it is cancelled.
    class Resources {
        private val owned = mutableListOf<AutoCloseable>()
        private var closed = false
        fun <T : AutoCloseable> own(value: T): T = synchronized(this) {
            // Once close has run, a newly created socket is closed at once and an error is thrown,
            // so a cancellation racing with socket creation leaves nothing open.
            if (closed) { value.close(); error("local-link-cancelled") }
            owned.add(value); value
        }
        fun close() = synchronized(this) {
            closed = true
            // Closes in reverse order of acquisition, and each failure is swallowed so the
            // remaining resources still get closed.
            owned.asReversed().forEach { runCatching { it.close() } }
            owned.clear()
        }
    }

    // Accepts only 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16 addresses.
    fun privateIpv4(value: String): Boolean {
        val parts = value.split('.')
        // The pattern rejects leading zeros such as "010", signs and empty parts, and its
        // three-digit limit keeps toInt from overflowing. Values up to 999 still pass this check,
        // so the next line enforces the range.
        if (parts.size != 4 || parts.any { !it.matches(Regex("0|[1-9][0-9]{0,2}")) }) return false
        val bytes = parts.map(String::toInt)
        if (bytes.any { it !in 0..255 }) return false
        return bytes[0] == 10 || bytes[0] == 172 && bytes[1] in 16..31 || bytes[0] == 192 && bytes[1] == 168
    }

    /**
     * Keeps only private IPv4 addresses from up, non-loopback interfaces, then deduplicates them,
     * sorts them as strings and caps the list at 8, the most that validate accepts.
     */
    fun addresses(): List<String> = Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp && !it.isLoopback }
        .flatMap { Collections.list(it.inetAddresses).filterIsInstance<Inet4Address>() }
        .mapNotNull { it.hostAddress }.filter(LocalLinkBootstrap::privateIpv4).distinct().sorted().take(8)

    /**
     * 16 random bytes become 32 lowercase hex digits, the exact form that validate requires.
     */
    fun nonce(): String = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    fun code(invitation: Invitation): String {
        validate(invitation)
        // Writes exactly the four keys that invitation expects back.
        val json = JSONObject().put("version", 1).put("addresses", JSONArray(invitation.addresses))
            .put("bootstrapPort", invitation.port).put("nonce", invitation.nonce).toString()
        return Prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    }

    fun invitation(code: String): Invitation {
        require(code.length in 8..2048 && code.startsWith(Prefix)) { "Código de conexión no válido." }
        val data = Base64.getUrlDecoder().decode(code.substring(Prefix.length))
        require(data.size <= MaxHeaderBytes) { "Código de conexión demasiado grande." }
        val json = JSONObject(String(data, Charsets.UTF_8))
        // Extra or missing keys are rejected, and the integer helper refuses a version sent as 1.0
        // or "1".
        require(json.length() == 4 && json.integer("version") == 1L) { "Código de conexión no compatible." }
        val addresses = json.getJSONArray("addresses").let { array ->
            require(array.length() in 1..8) { "Código sin dirección de red local." }
            List(array.length(), array::getString)
        }
        val port = json.integer("bootstrapPort")
        require(port in 1024L..65535L)
        // Decoding alone does not check privateness, uniqueness or nonce format, so validate runs
        // on the decoded result.
        return Invitation(addresses, port.toInt(), json.getString("nonce")).also(::validate)
    }

    private fun validate(value: Invitation) {
        require(value.addresses.size in 1..8 && value.addresses.distinct().size == value.addresses.size && value.addresses.all(::privateIpv4)) { "Código de conexión no válido para una red local." }
        require(value.port in 1024..65535) { "Código de conexión no válido para una red local." }
        require(value.nonce.matches(Regex("[a-f0-9]{32}"))) { "Código de conexión no válido para una red local." }
    }

    /**
     * Lowercase 64-digit hex, matching the format that receiveState demands for incoming digests.
     */
    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    suspend fun host(
        socket: Socket,
        spec: LocalLinkSpec,
        state: ByteArray,
        romHash: String,
        nonce: String,
        epoch: Long,
        deadline: Long,
        resources: Resources,
        begin: suspend (LocalLinkStart) -> Unit
    ) {
        val wire = Wire(socket, deadline)
        // Both sides must compute the same limit, or a state that one accepts could be refused by
        // the other.
        val limit = minOf(spec.maxStateBytes, MaxStateBytes)
        // The host reads first and sends its state before reading the guest's, the mirror of
        // guest, so one side is always reading while the other writes.
        checkHello(wire.receive(), spec, romHash, nonce)
        wire.send(hello(spec, romHash, nonce))
        wire.sendState(state, limit)
        val remote = wire.receiveState(limit)
        // Reserves a free port for the native link; it is released once the guest is ready.
        val server = resources.own(ServerSocket(0))
        wire.send(JSONObject().put("nativePort", server.localPort).put("rtcEpochSeconds", epoch))
        check(wire.receive().optString("phase") == "ready") { "El invitado no está preparado." }
        // The socket is released before begin so the native link can bind the same port. localPort
        // still reports the bound port after close.
        server.close()
        // The host is side 0, and its own state goes first. The native address is the local
        // address that the guest reached.
        val start = LocalLinkStart(state, remote, 0, socket.localAddress.hostAddress!!, server.localPort, nonce, epoch)
        begin(start)
        // "go" is sent only after begin returns, so the host side is started before the guest
        // starts.
        wire.send(JSONObject().put("phase", "go"))
        check(wire.receive().optString("phase") == "started") { "El invitado no pudo iniciar el enlace." }
    }

    suspend fun guest(
        socket: Socket,
        spec: LocalLinkSpec,
        state: ByteArray,
        romHash: String,
        nonce: String,
        deadline: Long,
        nativeEndpoint: ((String, Int) -> Pair<String, Int>?)? = null,
        begin: suspend (LocalLinkStart) -> Unit
    ) {
        val wire = Wire(socket, deadline)
        // The guest speaks first, which is the order host expects.
        wire.send(hello(spec, romHash, nonce))
        checkHello(wire.receive(), spec, romHash, nonce)
        val remote = wire.receiveState(minOf(spec.maxStateBytes, MaxStateBytes))
        wire.sendState(state, minOf(spec.maxStateBytes, MaxStateBytes))
        val details = wire.receive()
        // Exactly nativePort and rtcEpochSeconds are allowed.
        require(details.length() == 2)
        val nativePort = details.integer("nativePort")
        require(nativePort in 1024L..65535L)
        val epoch = details.integer("rtcEpochSeconds")
        require(epoch in 946_684_800L..4_102_444_799L)
        wire.send(JSONObject().put("phase", "ready"))
        check(wire.receive().optString("phase") == "go") { "El anfitrión no pudo iniciar el enlace." }
        // The caller may remap the host address and port. When there is no mapper, or it returns
        // null, the peer address of this socket and the announced port are used.
        val native = nativeEndpoint?.invoke(socket.inetAddress.hostAddress!!, nativePort.toInt())
            ?: (socket.inetAddress.hostAddress!! to nativePort.toInt())
        // The host's state is passed first on both sides, and the guest is side 1.
        val start = LocalLinkStart(remote, state, 1, native.first, native.second, nonce, epoch)
        begin(start)
        // Confirms to the host, which waits for "started" before returning.
        wire.send(JSONObject().put("phase", "started"))
    }

    fun connect(invitation: Invitation, resources: Resources, deadline: Long): Socket {
        validate(invitation)
        var lastError: Exception? = null
        // Addresses are tried in invitation order, and the first successful connection wins.
        for (address in invitation.addresses) {
            val socket = resources.own(Socket())
            try {
                // Remaining milliseconds until the deadline. With 1.5 s left, the attempt gets
                // min(3000, 1500) = 1500 ms, and at or past the deadline an error is raised.
                val timeout = ((deadline - System.nanoTime()) / 1_000_000L).takeIf { it > 0L }
                    ?: error("Se agotó el tiempo para conectar los dispositivos.")
                socket.connect(InetSocketAddress(InetAddress.getByName(address), invitation.port), minOf(3_000L, timeout).toInt().coerceAtLeast(1))
                socket.tcpNoDelay = true
                return socket
            } catch (e: Exception) {
                lastError = e
                // The failed socket stays registered in resources; closing it again later does
                // nothing.
                socket.close()
            }
        }
        // Only the last failure is kept as the cause.
        throw IOException("No se pudo conectar. Comprueba que ambos dispositivos estén en la misma red local.", lastError)
    }

    // Length-prefixed JSON messages and raw state transfers, each bounded by the shared deadline.
    private class Wire(val socket: Socket, val deadline: Long) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())

        /**
         * Before each blocking step, throws once the deadline has passed; otherwise it caps the
         * read timeout at the smaller of the remaining time and 5 s. With 1200 ms left, the
         * timeout is 1200.
         */
        fun budget() {
            val remaining = ((deadline - System.nanoTime()) / 1_000_000L).takeIf { it > 0L } ?: error("Se agotó el tiempo para conectar los dispositivos.")
            socket.soTimeout = minOf(remaining, 5_000L).toInt().coerceAtLeast(1)
        }
        fun send(json: JSONObject) {
            budget()
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            require(bytes.size in 1..MaxHeaderBytes)
            // Frame is a 4-byte big-endian length followed by that many UTF-8 bytes.
            output.writeInt(bytes.size); output.write(bytes); output.flush()
        }
        fun receive(): JSONObject {
            budget()
            val size = input.readInt()
            require(size in 1..MaxHeaderBytes) { "Invalid bootstrap message size" }
            return JSONObject(String(ByteArray(size).also(::read), Charsets.UTF_8))
        }
        fun read(bytes: ByteArray) {
            var offset = 0
            while (offset < bytes.size) {
                // Reads in 16 KiB chunks and refreshes the budget per chunk, so a large state can
                // take many timeouts as long as each chunk arrives in time.
                budget(); val read = input.read(bytes, offset, minOf(16 * 1024, bytes.size - offset))
                // read returns -1 when the peer has closed the stream.
                check(read > 0) { "El otro dispositivo cerró la conexión." }
                offset += read
            }
        }
        fun sendState(state: ByteArray, maximum: Int) {
            require(state.size in 1..maximum) { "Invalid local state size" }
            // The raw bytes that follow are not framed; the receiver relies on the announced size.
            send(JSONObject().put("size", state.size).put("sha256", hash(state)))
            var offset = 0
            while (offset < state.size) {
                budget(); val size = minOf(16 * 1024, state.size - offset)
                output.write(state, offset, size); offset += size
            }
            output.flush()
        }
        fun receiveState(maximum: Int): ByteArray {
            val header = receive()
            // Only size and sha256 are allowed.
            require(header.length() == 2)
            val size = header.integer("size")
            require(size in 1L..maximum.toLong()) { "Invalid remote state size" }
            val digest = header.getString("sha256").also { require(it.matches(Regex("[a-f0-9]{64}"))) }
            val state = ByteArray(size.toInt()).also(::read)
            // Constant-time comparison of the two hex digests.
            check(MessageDigest.isEqual(digest.toByteArray(Charsets.US_ASCII), hash(state).toByteArray(Charsets.US_ASCII))) { "La copia de la partida no llegó completa." }
            return state
        }
    }

    /**
     * Five keys, which is what checkHello's length check expects.
     */
    private fun hello(spec: LocalLinkSpec, romHash: String, nonce: String) = JSONObject().put("version", 1)
        .put("protocol", spec.protocol).put("stateFormat", spec.stateFormat).put("romHash", romHash).put("nonce", nonce)

    private fun checkHello(json: JSONObject, spec: LocalLinkSpec, romHash: String, nonce: String) {
        // Malformed input fails with require; mismatches fail with check and a user-facing
        // message.
        require(json.length() == 5 && json.integer("version") == 1L)
        check(MessageDigest.isEqual(nonce.toByteArray(Charsets.US_ASCII), json.getString("nonce").toByteArray(Charsets.US_ASCII))) { "El código de conexión no coincide." }
        check(json.getString("protocol") == spec.protocol && json.getString("stateFormat") == spec.stateFormat) { "Las versiones del emulador no son compatibles." }
        check(json.getString("romHash") == romHash) { "Abre exactamente la misma ROM en ambos dispositivos." }
    }

    /**
     * org.json parses integral numbers as Int or Long, so this rejects decimals and strings.
     */
    private fun JSONObject.integer(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long) { "Invalid integer: $key" }
        return (value as Number).toLong()
    }
}
