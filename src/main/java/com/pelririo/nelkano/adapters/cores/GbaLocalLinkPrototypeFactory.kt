/*
 * Wraps another CoreFactory so that GBA games registered through prepare open as threaded
 * local-link sessions instead of the delegate's normal session. stage checks a nonce, creates a
 * subdirectory for it under the permitted root and returns the path where a session.json is
 * expected. prepare reads that JSON and confines each input file under the root. It checks the ROM
 * against a fixed hash, the state header, and a step script totalling 554 frames, then stores the
 * result in the shared prepared map keyed by game id. adapter's open looks up that map, so prepare
 * must run before open for each nonce; non-GBA systems and unprepared games go straight to the
 * delegate.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

// QA-only factory: wraps the GBA adapter so that sessions prepared from a verified config open as local-link sessions.
class GbaLocalLinkPrototypeFactory(
    private val delegate: CoreFactory,
    private val permittedRoot: () -> File,
) : CoreFactory {
    /**
     * Fixes the root as a constant supplier, while the primary constructor re-evaluates its
     * supplier on every stage and prepare call.
     */
    constructor(delegate: CoreFactory, permittedRoot: File) : this(delegate, { permittedRoot })

    fun stage(nonce: String): String {
        require(nonce.matches(Regex("[a-f0-9]{32,64}"))) { "GBA link nonce must contain 32..64 lowercase hex digits" }
        val root = permittedRoot().canonicalFile
        require(root.isDirectory || root.mkdirs()) { "GBA link QA directory cannot be created: root=${root.path}, exists=${root.exists()}" }
        // Canonicalizing resolves symlinks, so a nonce directory that links elsewhere fails the
        // parent check below; the hex-only nonce cannot hold separators.
        val staging = File(root, nonce).canonicalFile
        require(
            staging.parentFile == root && staging.name == nonce
        ) { "QA staging directory must stay immediately inside the permitted directory" }
        require(staging.isDirectory || staging.mkdirs()) { "GBA link QA staging directory cannot be created: directory=${staging.path}, exists=${staging.exists()}" }
        // Repeats the canonical check after mkdirs, so a directory replaced between the checks is
        // rejected.
        require(
            staging.canonicalFile == staging && staging.isDirectory
        ) { "QA staging directory changed during preparation" }
        return File(staging, "session.json").path
    }

    fun prepare(configPath: String): GameDescriptor {
        val root = permittedRoot().canonicalFile
        require(root.isDirectory) {
            "GBA link QA directory is unavailable: root=${root.path}, exists=${root.exists()}, " +
                "readable=${root.canRead()}, config=$configPath"
        }
        val configFile = File(configPath)
        val configCanonical = configFile.confined(root)
        // The minimum of two bytes fits the shortest JSON object, {}.
        val configBytes = configCanonical.readBounded(2, 65_536)
        val configMap = configBytes.toString(Charsets.UTF_8)
        val config = JSONObject(configMap)
        val accepted = setOf(
            "rom", "state", "setup", "role", "address", "port",
            "nonce", "romSha256", "stateSha256", "setupSha256", "statusFile",
        )
        // A single unrecognised key rejects the whole config.
        require(
            config.keys().asSequence().all(accepted::contains)
        ) { "Unknown GBA link QA configuration field" }
        // JSONObject yields Int or Long for integral numbers, so a value such as 1.0 or "1" fails
        // here rather than being truncated.
        fun integer(name: String): Int {
            val value = config.get(name)
            require(value is Int || value is Long) { "$name must be an integer" }
            val result = (value as Number).toLong()
            require(
                Int.MIN_VALUE.toLong() <= result && result <= Int.MAX_VALUE.toLong()
            ) { "$name is outside its range" }
            return result.toInt()
        }
        val role = integer("role")
        require(role in 0..1) { "GBA link role must be 0 or 1" }
        val port = integer("port"); require(1024 <= port && port < 65_536) { "GBA link port must be 1024..65535" }
        val address = config.getString("address"); require(address.privateIpv4()) { "GBA link requires private IPv4" }
        val nonce = config.getString("nonce"); require(nonce.matches(Regex("[a-f0-9]{32,64}"))) { "GBA link nonce must contain 32..64 lowercase hex digits" }

        // Relative paths resolve against the config's own directory, and the result must still lie
        // under the root.
        fun input(name: String): File {
            val candidate = File(config.getString(name))
            val resolved =
                if (candidate.isAbsolute) candidate else File(configCanonical.parentFile, candidate.path)
            return resolved.confined(root)
        }

        val rom = input("rom")
        // Accepts 512 bytes up to 32 MiB (32 × 1024 × 1024).
        require(rom.length() in 512L..33_554_432L) { "Invalid GBA ROM size" }
        val romSha = rom.digest()
        require(romSha == QuetzalSha256) { "This QA prototype requires the reviewed Quetzal ROM" }
        val stateFile = input("state")
        val stateBytes = stateFile.readBounded(1024, 4_194_304)
        // The 1024-byte minimum from readBounded guarantees these four indices exist.
        require(
            stateBytes[0].toInt() == 'G'.code && stateBytes[1].toInt() == 'B'.code &&
                stateBytes[2].toInt() == 'S'.code && stateBytes[3].toInt() == 'A'.code
        ) { "QA state must be a raw GBA core copy" }
        val setupFile = input("setup")
        val setupBytes = setupFile.readBounded(1, 65_536)
        val setup = setupBytes.toString(Charsets.UTF_8)
        var frames = 0
        setup.lineSequence().filter(String::isNotBlank).forEach { line ->
            val match = Regex("steps ([0-9]+) ([0-9]+) ([0-9]+)").matchEntire(line.trim())
            checkNotNull(match) { "QA setup accepts ordinary steps only" }
            val numbers = match.groupValues.drop(1).map(String::toInt)
            // Each step count must be 1..554 and the other two numbers 0..1023; the running total
            // is checked per line so an oversized script stops early.
            require(
                numbers[0] in 1..<555 && numbers[1] in 0..<1024 && numbers[2] in 0..<1024
            )
            frames += numbers[0]
            require(frames <= 554) { "QA setup exceeds 554 frames" }
        }
        // Example: "steps 300 0 0" then "steps 254 12 5" sums to exactly 554 and passes; 553 or
        // 555 fails.
        require(frames == 554) { "QA setup must contain the reviewed 554 frames" }

        // The config's hash fields are optional and only compared when present, but this computed
        // map is stored regardless and its romSha256 is reused at open.
        val hashes = mapOf(
            "romSha256" to romSha,
            "stateSha256" to stateBytes.digest(),
            "setupSha256" to setupBytes.digest(),
        )
        hashes.forEach { (key, value) ->
            if (config.has(key)) {
                require(
                    config.getString(key) == value
                ) { "QA input hash mismatch: $key" }
            }
        }
        // The status file need not exist, but its parent must be a directory and an existing path
        // must be a regular file.
        val status =
            if (config.has("statusFile")) {
                File(config.getString("statusFile")).let {
                    if (it.isAbsolute) it else File(configCanonical.parentFile, it.path)
                }.canonicalFile.also {
                    require(
                        it.toPath().startsWith(root.toPath()) && it.parentFile.isDirectory &&
                            (!it.exists() || it.isFile)
                    ) {
                        "QA status must stay inside the permitted directory"
                    }
                    // Both sides are canonical files, so aliases of an input are caught too.
                    require(
                        it !in setOf(configCanonical, rom, stateFile, setupFile)
                    ) { "QA status cannot overwrite an input" }
                }
            } else {
                null
            }
        val gameId = "qa-gba-link-$nonce"
        // Caps the map at four pending entries; putIfAbsent below then rejects a nonce whose entry
        // is still present.
        require(
            prepared.size < 4
        ) { "Too many prepared QA sessions" }
        check(
            prepared.putIfAbsent(
                gameId,
                GbaReplicatedConfig(
                    rom,
                    stateBytes,
                    setup,
                    role,
                    address,
                    port,
                    nonce,
                    hashes,
                    status,
                )
            ) == null
        ) { "This QA nonce is already prepared" }
        // The title shows role + 1, so role 0 becomes J1.
        return GameDescriptor(
            GameId(gameId),
            "Pokémon Quetzal · cable local QA · J${role + 1}",
            "gba",
            ResourceRef(rom.path),
        )
    }

    /**
     * Shared between prepare and the adapter's open, which may run on different threads.
     */
    private val prepared = ConcurrentHashMap<String, GbaReplicatedConfig>()

    override fun adapter(systemId: String): CoreAdapter? {
        val base = delegate.adapter(systemId) ?: return null
        if (systemId != "gba") return base
        // Interface delegation forwards every member except open to the delegate's adapter.
        return object : CoreAdapter by base {
            override suspend fun open(game: GameDescriptor): CoreSession {
                val config = prepared[game.id.value] ?: return base.open(game)
                require(
                    game.systemId == "gba" && File(game.content.value).canonicalFile == config.rom
                ) { "Prepared QA game does not match its copied ROM" }
                return try {
                    // The ROM hash is recomputed inside create, so a file swapped between prepare
                    // and open is rejected; the backend receives a callback that removes this
                    // entry.
                    ThreadedCoreSession.open(
                        name = "GBA-local-link-prototype",
                        create = {
                            require(
                                config.rom.digest() == config.hashes.getValue("romSha256")
                            ) { "QA ROM changed after prepare" }
                            GbaReplicatedBackend(config) { prepared.remove(game.id.value, config) }
                        },
                    )
                } catch (error: Throwable) {
                    // remove(key, value) drops only this exact config, leaving alone any newer
                    // entry under the same id, and the error is rethrown unchanged.
                    prepared.remove(game.id.value, config); throw error
                }
            }
        }
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling such as /qa2 does not count as
     * inside /qa.
     */
    private fun File.confined(root: File): File {
        val canonical = canonicalFile
        require(
            canonical.toPath().startsWith(root.toPath()) && canonical.isFile
        ) { "QA inputs must be regular files within the permitted directory" }
        return canonical
    }

    /**
     * The length is checked before reading to avoid loading an oversized file, and the byte count
     * is checked again in case the file changed in between.
     */
    private fun File.readBounded(minimum: Int, maximum: Int): ByteArray {
        require(
            length() in minimum..maximum.toLong()
        ) { "QA input size is outside its bound" }
        readBytes().let {
            require(
                it.size in minimum..maximum
            )
            return it
        }
    }

    // Private ranges 10/8, 172.16/12, 192.168/16, plus loopback 127.0.0.1.
    private fun String.privateIpv4(): Boolean {
        val parts = split('.'); if (parts.size != 4 ||
            parts.any { !it.matches(Regex("0|[1-9][0-9]{0,2}")) }) return false
        val octets = parts.map(String::toInt); if (octets.any { it !in 0..255 }) return false
        return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 &&
            octets[1] == 168) || octets == listOf(127, 0, 0, 1)
    }

    /**
     * Streams in 64 KiB chunks so a ROM of up to 32 MiB is never fully loaded; output is lowercase
     * hex, the same form as the constant and the config hashes.
     */
    private fun File.digest(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest()
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Same encoding as the file digest, so hashes from either source compare equal for identical
     * bytes.
     */
    private fun ByteArray.digest(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * prepare compares the ROM's digest against this value before accepting any config.
         */
        const val QuetzalSha256 = "e1b6ad110e8e0de072d92192a5c76edb513279b6d9819faa646501c082119cd0"
    }
}
