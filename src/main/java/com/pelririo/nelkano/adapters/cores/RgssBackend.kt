/*
 * Adapts an RGSS scene runtime to EngineBackend. Construction prepares the project, starts the
 * scene with an optional host script, and connects keyboard, controller, pointer and optional FMOD
 * audio to it. Each advancing `frame` call feeds at most one queued keyboard event, ticks the
 * scene, derives timing, and drains movie and audio commands into a VideoFrame. `answer`, `probe`,
 * `save` and `restore` pass host requests into the scene, and `probe` often does this through
 * generated Ruby strings whose payloads travel as Base64 literals. The queued keyboard events,
 * pending key releases, the current movie and the outgoing messages are shared state that pausing
 * and restoring reset.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.CoreKeyboardPort
import com.pelririo.nelkano.domain.CoreKeyboardSource
import com.pelririo.nelkano.domain.GameTextInput
import com.pelririo.nelkano.domain.RealtimePcmSource
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.RuntimeChoice
import com.pelririo.nelkano.domain.RuntimeMovie
import com.pelririo.nelkano.domain.RuntimeProjectContent
import com.pelririo.nelkano.domain.RuntimePrompt
import com.pelririo.nelkano.domain.SoundPlayback
import com.pelririo.nelkano.domain.VideoFrame

import core.rpgmaker.backends.rgss.runtime.RgssCrubyNativeBridge
import core.rpgmaker.backends.rgss.runtime.RgssProjectBootstrap
import core.rpgmaker.backends.rgss.runtime.RgssStartupOptions
import core.rpgmaker.backends.rgss.runtime.RgssStateRestoreObserver

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Base64

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction order matters: options, then mounts, then host script, then prepare, then start,
 * and every later field depends on the started scene.
 */
class RgssBackend(
    root: File,
    cache: File,
    session: RuntimeProjectContent? = null,
    rtpRoots: List<File> = emptyList(),
) : EngineBackend {

    private val startupOptions = RgssStartupOptions.NATIVE_SAVES_ONLY.withRtpRoots(rtpRoots.map(File::toPath))
    private val resourceMounts = session?.resourceMounts ?: emptyMap()
    /**
     * When mounts exist, this builds a separate Ruby statement that decodes a Base64 JSON map of
     * mount name to path and hands it to configure_resource_mounts. Base64 keeps quotes or
     * backslashes in paths from ending the single-quoted literal. With no mounts it is an empty
     * string.
     */
    private val hostConfiguration = if (resourceMounts.isEmpty()) "" else
        "\nNelkanoRgssHost.configure_resource_mounts(HTTPLite::JSON.parse('${Base64.getEncoder().encodeToString(JSONObject().apply { for ((key, value) in resourceMounts) put(key, value.value) }.toString().toByteArray())}'.unpack1('m0')))\n"
    private val prepared = RgssProjectBootstrap().prepare(
        root.toPath(),
        cache.toPath(),
        startupOptions,
        session?.readLayers?.map { File(it.value).toPath() }.orEmpty(),
    )
    /**
     * If start throws, the prepared project is closed before rethrowing so its resources are not
     * left open. The host statement is appended only when the session supplies an extension
     * string; otherwise null is passed.
     */
    private val started = try {
        RgssProjectBootstrap().start(prepared, startupOptions, session?.extension?.plus(hostConfiguration))
    } catch (error: Throwable) {
        prepared.close()
        throw error
    }
    private val scene = started.scene()
    private val keyboardInput = RgssKeyboardInput(scene::setExtendedInputPressed)

    /**
     * Advertises every key and every source, and forwards all calls to keyboardInput.
     */
    override val keyboardPort = object : CoreKeyboardPort {
        override val supportedKeys = CoreKeyboardKey.entries.toSet()

        override val supportedSources = CoreKeyboardSource.entries.toSet()

        override suspend fun setPressed(keys: Set<CoreKeyboardKey>) {
            keyboardInput.update(keys)
        }

        override suspend fun release() {
            keyboardInput.release()
        }

        override suspend fun setPressed(source: CoreKeyboardSource, keys: Set<CoreKeyboardKey>) {
            keyboardInput.update(source, keys)
        }

        override suspend fun release(source: CoreKeyboardSource) {
            keyboardInput.release(source)
        }
    }
    override val capabilities = setOf(CoreCapability.TOUCH_INPUT)
    /**
     * Read once at construction; null when the native bridge lacks FMOD, which makes
     * realtimePcmSource null as well.
     */
    private val audioGeneration = if (RgssCrubyNativeBridge.supportsFmodAudio()) RgssCrubyNativeBridge.fmodAudioGeneration() else null

    override val realtimePcmSource: RealtimePcmSource? = audioGeneration?.let { generation ->
        object : RealtimePcmSource {
            override val sampleRate = 44_100

            override val channels = 2

            // Accepts 1 to 1024 frames. Once the captured generation is no longer active it
            // returns an empty array instead of calling the bridge.
            override fun read(frameCount: Int): ByteArray {
                require(frameCount in 1..1024)
                return if (RgssCrubyNativeBridge.fmodAudioActive(generation)) {
                    RgssCrubyNativeBridge.readFmodAudioPcm(generation, frameCount)
                } else ByteArray(0)
            }
        }
    }
    private val timing = RgssFrameTiming()
    /**
     * Key pressed by a queued text event, held until the next advancing frame releases it, so each
     * press and its release fall on different ticks.
     */
    private var releasedKeyboardKey: String? = null
    /**
     * Set by a text answer so that RETURN is released right after the next tick.
     */
    private var releaseEnter = false
    private val controllerInput = RgssControllerInput()
    private val pointerInput = RgssPointerInput()
    private val reportSaves = RgssNativeSaveReports(prepared.runtimeRoot().resolve("Save"))
    private val keyboardEvents = ArrayDeque<GameTextInput>()
    private var movie: RuntimeMovie? = null
    /**
     * Lowercase SHA-256 hex of each script already evaluated, capped at 16 distinct entries.
     */
    private val installedExtensions = linkedSetOf<String>()
    // Game messages drained past the sixteen a network probe returns wait for the next probe.
    private val outgoingMessages = ArrayDeque<String>()

    override fun textInput(value: GameTextInput) {
        // Throws IllegalStateException once 4096 events are waiting.
        check(keyboardEvents.size < 4096)
        keyboardEvents.addLast(value)
    }

    /**
     * Only pausing does anything. It drops all held and queued input so nothing stays pressed
     * during the pause, then pushes the cleared pointer state to the scene.
     */
    override fun setPaused(paused: Boolean) {
        if (!paused) return
        controllerInput.releaseAll()
        pointerInput.clear()
        keyboardInput.clear()
        scene.clearInput()
        submitPointerInput()
        keyboardEvents.clear()
        releasedKeyboardKey = null
        releaseEnter = false
    }

    override fun touch(x: Int, y: Int, pressed: Boolean) {
        // A touch outside the viewport is forwarded as not pressed, while its coordinates are
        // still recorded.
        val inside = x >= 0 && x < scene.viewportWidth() && y >= 0 && y < scene.viewportHeight()
        pointerInput.update(x, y, pressed && inside)
    }

    private fun submitPointerInput() {
        // A null state from nextFrame means there is nothing new to send. Otherwise the mouse
        // position and in-window flag are set on Input, and input 1001 carries the pressed flag.
        val state = pointerInput.nextFrame() ?: return
        scene.evaluate(
            "Input.instance_variable_set(:@mouse_x, ${state.x}); " +
                "Input.instance_variable_set(:@mouse_y, ${state.y}); " +
                "Input.instance_variable_set(:@mouse_in_window, ${state.inside})",
        )
        scene.setRgssInputPressed(1_001, state.pressed)
    }

/**
 * Resolves an audio name to a file by one of two routes. For "Library/<mount>/<rest>", the mount
 * root is looked up and suffixes are tried in order. With mount "music" at /m,
 * "Library/music/theme" tries /m/theme, then /m/theme.ogg, and so on. The first canonical file
 * that stays under the root wins.
 */
private fun asset(name: String, channel: String): File? {
        if (name.startsWith("Library/")) {
            val parts = name.split('/', limit = 3)
            val root = resourceMounts[parts.getOrNull(1)]?.value?.let(::File)?.canonicalFile ?: return null
            val relative = parts.getOrNull(2) ?: return null
            return listOf("", ".ogg", ".mp3", ".wav", ".mid", ".midi", ".wma").firstNotNullOfOrNull {
                File(root, relative + it).canonicalFile.takeIf { file ->
                    file.toPath().startsWith(root.toPath()) && file.isFile
                }
            }
        }
        val normalized = name.replace('\\', '/')
        // A name starting with Audio/ in any case, after backslashes are normalized, is kept as
        // given. Any other name is prefixed, so "town" on channel "BGM" becomes "Audio/BGM/town".
        val candidate = if (normalized.startsWith("Audio/", ignoreCase = true)) name else "Audio/$channel/$name"
        if (candidate.contains("..") || candidate.contains(':') || candidate.startsWith('/')) return null
        // The scene's own resolver is tried first, then each overlay followed by the runtime root,
        // with every suffix per location.
        scene.resolveAudioAsset(candidate)?.let { return it.toFile() }
        for (overlay in prepared.readOverlays() + prepared.runtimeRoot()) {
            for (suffix in listOf("", ".ogg", ".mp3", ".wav", ".mid", ".midi", ".wma")) {
                var file = overlay.toFile()
                // Match each path segment case-insensitively, falling back to the literal segment.
                for (part in (candidate + suffix).replace('\\', '/').split('/')) {
                    file = file.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) }
                        ?: File(file, part)
                }
                // The canonical result must lie inside the overlay's real path, so symlinks or
                // case-matched segments cannot leave it.
                if (file.isFile && file.canonicalFile.toPath()
                        .startsWith(overlay.toRealPath())
                ) return file
            }
        }
        return null
    }

    override fun frame(advance: Boolean): VideoFrame {
        // Stays 0 when not advancing. In that case no input is fed, the scene is not ticked, and
        // no audio is drained.
        var elapsedNanos: Long? = 0L
        if (advance) {
            submitPointerInput()
            keyboardInput.sample()
            val releasedKey = releasedKeyboardKey
            // Each frame either releases the previous key or consumes one event, never both.
            // Events with keys A then B give: frame 1 press A, frame 2 release A, frame 3 press B,
            // frame 4 release B.
            if (releasedKey != null) {
                keyboardInput.command(releasedKey, false)
                releasedKeyboardKey = null
            } else if (keyboardEvents.isNotEmpty()) {
                val event = keyboardEvents.removeFirst()
                if (event.text.isNotEmpty()) scene.appendTextInput(event.text)
                event.key?.let { keyboardInput.command(it, true); releasedKeyboardKey = it }
            }
            scene.tickFrame()
            // Any failure or non-numeric result becomes null for the timing calculation.
            val delta = runCatching { scene.evaluate("NelkanoRgssHost.last_time_delta").toDoubleOrNull() }.getOrNull()
            elapsedNanos = timing.completedFrame(delta)
            if (releaseEnter) { keyboardInput.command("RETURN", false); releaseEnter = false }
            // Only the last movie command of a frame is kept. The movie stays on every frame until
            // `answer` clears it.
            scene.drainMovieCommands().lastOrNull()?.let {
                movie = RuntimeMovie(it.playbackId(), ResourceRef(it.file().toString()), it.volume(), it.cancelable())
            }
        }
        // The channel is the part of the kind name after the first underscore, so a kind named
        // X_SE looks in Audio/SE. Without a file, volume and pitch default to 100. An unresolved
        // asset gives a null reference.
        val audio = if (advance) scene.drainAudioCommands().map { command ->
            val kind = command.kind().name
            val audio = command.file()
            SoundPlayback(
                kind,
                audio?.let { asset(it.name(), kind.substringAfter('_'))?.let { file -> ResourceRef(file.path) } },
                audio?.volume() ?: 100,
                audio?.pitch() ?: 100,
                command.durationMs(),
            )
        } else emptyList()
        // copyOf gives the frame its own pixel array. The text prompt (id 1) is attached on every
        // frame while scene text input is active.
        return VideoFrame(
            scene.viewportWidth(),
            scene.viewportHeight(),
            argb = scene.frameArgb().copyOf(),
            sounds = audio,
            movie = movie,
            frameDurationNanos = timing.periodNanos,
            emulatedNanos = elapsedNanos,
            prompt = if (scene.textInputActive()) RuntimePrompt(1, "text", "Introducir texto", listOf(RuntimeChoice(0, "Aceptar"))) else null,
        )
    }

    /**
     * A movie answer must match the current movie id, and a nonzero choice sets completeMovie's
     * flag. A text answer appends the text and presses RETURN, which the next advancing frame
     * releases after its tick.
     */
    override fun answer(value: RuntimeAnswer) {
        when (value.kind) {
            "movie" -> {
                check(movie?.id == value.requestId)
                scene.completeMovie(value.requestId, value.choice != 0)
                movie = null
            }
            "text" -> {
                check(scene.textInputActive())
                scene.appendTextInput(value.text)
                keyboardInput.command("RETURN", true)
                releaseEnter = true
            }
            else -> error("Respuesta RGSS desconocida")
        }
    }

    override fun key(code: Int, pressed: Boolean) {
        // A null result means the code maps to no scene input change.
        controllerInput.update(code, pressed)?.let { (input, isPressed) -> scene.setRgssInputPressed(input, isPressed) }
    }

    override fun probe(operation: String, payload: String): String {
        // The payload is parsed first, so invalid JSON fails every operation, including the
        // listing.
        val input = JSONObject(payload)
        return when (operation) {
            "reports.native_saves.list" -> reportSaves.list()
            "reports.native_saves.read" -> reportSaves.read(input)
            "game.invoke" -> {
                val receiver = input.getString("receiver")
                val method = input.getString("method")
                // Only Game or a receiver ending in Bridge, written as a capitalized constant path
                // of up to 128 characters, can be called. The method must be a Ruby identifier of
                // up to 64 characters with an optional ? or !.
                require((receiver == "Game" || receiver.endsWith("Bridge")) &&
                    receiver.length <= 128 &&
                    receiver.matches(Regex("[A-Z][A-Za-z0-9_]*(::[A-Z][A-Za-z0-9_]*)*")) &&
                    method.matches(Regex("[a-z_][A-Za-z0-9_]{0,63}[?!]?"))
                )
                val arguments = input.optJSONArray("args") ?: JSONArray()
                require(arguments.length() <= 8 &&
                    arguments.toString().toByteArray().size <= 65_536) { "runtime-arguments-size" }
                // The JSON array is splatted, so each element becomes one positional argument. The
                // evaluated result string is returned as "result".
                val argumentType = "*HTTPLite::JSON.parse('" +
                    Base64.getEncoder().encodeToString(arguments.toString().toByteArray()) +
                    "'.unpack1('m0'))"
                JSONObject().put(
                    "result",
                    scene.evaluate("$receiver.$method($argumentType)"),
                ).toString()
            }
            "game.install.capabilities" -> JSONObject().put("supported", true).toString()
            "game.install" -> {
                val script = input.getString("script")
                val bytes = script.toByteArray()
                require(bytes.size in 1..65_536)
                val actualSha256 = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                // The comparison is exact, so an uppercase hex digest is rejected.
                require(input.getString("sha256") == actualSha256) { "session-script-hash-mismatch" }
                // Reinstalling an already-known script skips evaluation but still reports
                // installed. The limit applies only to new digests.
                if (actualSha256 !in installedExtensions) {
                    check(installedExtensions.size < 16) { "session-extension-limit" }
                    val encoded = Base64.getEncoder().encodeToString(bytes)
                    scene.evaluate("eval('$encoded'.unpack1('m0').force_encoding(Encoding::UTF_8), TOPLEVEL_BINDING, 'Module/session.rb', 1)")
                    installedExtensions += actualSha256
                }
                JSONObject().put("installed", true).put("sha256", actualSha256).toString()
            }
            "external.network" -> {
                val enabled = input.optBoolean("enabled")
                val sessionId = input.optString("sessionId")
                val role = input.optString("role")
                // When disabled, sessionId and role are not checked.
                require(!enabled || sessionId.length in 1..128 && role in setOf("host", "guest"))
                scene.configureExternalNetwork(enabled, enabled, role, input.optString("peerId"), sessionId)
                val messages = input.optJSONArray("incoming") ?: JSONArray()
                // At most 16 incoming messages, each at most 48 KiB once re-serialized.
                require(messages.length() <= 16)
                repeat(messages.length()) { index ->
                    val message = messages.getJSONObject(index).toString()
                    require(message.encodeToByteArray().size <= 48 * 1024)
                    scene.pushExternalMessage(message)
                }
                outgoingMessages.addAll(scene.drainExternalMessages())
                JSONObject().put("outgoing", JSONArray(List(min(16, outgoingMessages.size)) { outgoingMessages.removeFirst() })).toString()
            }
            "resources.read" -> {
                val requested = input.getString("path")
                // Only a plain relative path is accepted. Empty, "." and ".." segments are
                // refused, and this also rules out a leading or doubled slash.
                require(requested.matches(Regex("[A-Za-z0-9_ ./-]{1,512}")) &&
                    requested.split('/').none { it in setOf(".", "..", "") }
                )
                val file = prepared.runtimeRoot().resolve(requested).toFile()
                require(file.isFile && file.length() <= 2 * 1024 * 1024)
                val offset = input.optLong("offset")
                // The length is the smallest of the request (32 KiB by default), the 32 KiB cap
                // and what remains. For a 40000-byte file at offset 32768 that gives 7232. An
                // offset past the end makes the length negative and fails the next check.
                val length = min(input.optInt("length", 32 * 1024), min(32 * 1024, (file.length() - offset).toInt()))
                require(offset >= 0 && length >= 0)
                val bytes = ByteArray(length)
                RandomAccessFile(file, "r").use { it.seek(offset); it.readFully(bytes) }
                // "size" is the whole file length, so callers can page through the file with
                // successive offsets.
                JSONObject().put("data", Base64.getEncoder().encodeToString(bytes)).put("size", file.length()).toString()
            }
            else -> error("runtime-probe-unavailable")
        }
    }

    override fun save(): ByteArray = scene.saveState()

    /**
     * Queued keyboard state is dropped before loading, and controller and pointer state after it.
     * The cleared pointer state is then pushed to the restored scene.
     */
    override fun restore(bytes: ByteArray) {
        keyboardEvents.clear()
        keyboardInput.clear()
        releasedKeyboardKey = null
        releaseEnter = false
        ByteArrayInputStream(bytes).use {
            scene.loadState(it, RgssStateRestoreObserver.NONE)
        }
        controllerInput.releaseAll()
        pointerInput.clear()
        scene.clearInput()
        submitPointerInput()
    }

    override fun reset(): Nothing = throw UnsupportedOperationException("RGSS has no reset API")
    /**
     * Held keys are cleared before the started scene is closed.
     */
    override fun close() { keyboardInput.clear(); started.close() }
}
