/*
 * Adapts a native engine, reached through a NativeEngineChannel of numbered calls, to the
 * CoreSession interface. The engine descriptor supplies the capabilities, controls, options and
 * resources. NativeEnginePorts wraps the same channel for mod, graphics, camera, timeline and
 * media access. Frames come back as a strictly checked binary reply, and save states move in
 * chunks of up to 64 KiB. Option values are kept in a map guarded by its own lock, the latest
 * frame sits in a volatile field, and close takes effect once.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.NativeOptionDescriptor
import com.pelririo.nelkano.domain.NativeResourceDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoFrame
import java.io.DataInputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal class NativeEngineCoreSession(
    private val engine: NativeEngineDescriptor,
    override val binding: CoreBinding,
    private val channel: NativeEngineChannel,
    private val surfaceId: String?,
    private val detach: () -> Unit = {},
    options: JSONObject = JSONObject(),
    private val present: (suspend (Boolean) -> Unit)? = null,
) : CoreSession {
    // Each session gets a random id, stamped with System.nanoTime at construction.
    override val reference = SessionReference("native:${UUID.randomUUID()}", System.nanoTime())
    override val capabilities: Set<CoreCapability> = engine.capabilities
    override val nativeControls: List<NativeControlDescriptor> get() = engine.controls
    override val nativeOptions: List<NativeOptionDescriptor> get() = engine.options
    override val nativeResources: List<NativeResourceDescriptor> get() = engine.resources
    private val ports = NativeEnginePorts(channel, engine.ports)
    override val modPort: CoreModPort get() = ports.mod
    override val graphicsPort: CoreGraphicsPort get() = ports.graphics
    override val cameraPort: CoreCameraPort get() = ports.camera
    override val timelinePort: CoreTimelinePort get() = ports.timeline
    // Each declared option starts from the options JSON when it holds that id, otherwise from its
    // defaultValue. JSON keys with no matching descriptor are dropped.
    private val values = engine.options.associate { it.id to options.optString(it.id, it.defaultValue) }.toMutableMap()
    private val closed = AtomicBoolean()
    @Volatile private var last: VideoFrame? = null
    // The copy is made under the same lock that option() writes through, so callers get a snapshot
    // that later changes do not touch.
    override val nativeOptionValues: Map<String, String> get() = synchronized(values) { values.toMap() }
    override suspend fun media(): List<NativeMediaSlot> = ports.media()
    override suspend fun changeMedia(slot: String, contentId: String) {
        ports.changeMedia(slot, contentId) }

    suspend fun open(resources: List<NativeEngineResource>, options: JSONObject) {
        // At most 256 resources are allowed, and their ids must be unique. A duplicate id fails
        // here, before anything is written to the channel.
        require(resources.size <= 256 && resources.map { it.id }.distinct().size == resources.size)
        // Call 2 carries the resource count, then each resource's id, absolute path and writable
        // flag as 1 or 0, and then the options as JSON text.
        channel.call(2) {
            writeInt(resources.size)
            resources.forEach { resource ->
                nativeString(resource.id)
                nativeString(resource.file.absolutePath)
                writeInt(if (resource.writable) 1 else 0)
            }
            nativeString(options.toString())
        }
    }
    // Only frame() records its result in last. captureFrame leaves it alone.
    override suspend fun frame(): VideoFrame = decode(channel.call(3)).also { last = it }
    // Any failure in call 12 or in decoding, including a failed validation, becomes null instead
    // of an exception.
    override suspend fun captureFrame(): VideoFrame? = runCatching {
        decode(channel.call(12)) }.getOrNull()

    // Frame header: size, flags, three timing longs, audio format, pixel count; then pixels and PCM.
    private fun decode(input: DataInputStream): VideoFrame {
        val width = input.readInt(); val height = input.readInt(); val flags = input.readInt()
        val timestamp = input.readLong(); val clock = input.readLong(); val position = input.readLong()
        val sampleRate = input.readInt(); val channels = input.readInt(); val pixelCount = input.readInt()
        // For example, 640 by 480 with pixelCount 307200 passes. Any other nonzero count fails,
        // and 0 means no pixel buffer. The clock value is the frame duration in nanoseconds,
        // capped at one second.
        require(width in 1..8192 && height in 1..8192 &&
            pixelCount in 0..4_194_304 && (pixelCount == 0 || pixelCount.toLong() == width.toLong()*height) &&
            sampleRate in 8_000..192_000 && channels in 1..8 && clock in 1..1_000_000_000L) { "native-frame-invalid" }
        val pixels = if (pixelCount > 0) IntArray(pixelCount) { input.readInt() } else null
        val pcmLength = input.readInt()
        // The PCM length must hold whole frames of 16-bit samples. At 44100 Hz stereo, 735 frames
        // take 735 × 2 × 2 = 2940 bytes, which passes the channels × 2 check.
        require(pcmLength in 0..3_072_000 && pcmLength % (channels * 2) == 0) { "native-pcm-invalid" }
        val pcm = ByteArray(pcmLength).also(input::readFully)
        // Bytes left over after the PCM make the reply invalid.
        require(input.available() == 0)
        // A frame without pixels refers to this session's surface, when one was given.
        return VideoFrame(width, height, argb = pixels,
            surface = if (pixels == null) surfaceId?.let(::SurfaceReference) else null, pcm = pcm, sampleRate = sampleRate, channels = channels,
            frameDurationNanos = clock)
    }

    override suspend fun input(port: String, control: String, value: Double) {
        // A control is found only when both its port and its id match.
        val descriptor = engine.controls.firstOrNull { it.port == port && it.id == control }
            ?: throw IllegalStateException("native-control-missing")
        // NaN and infinities fail isFinite, and the value must also lie within the descriptor's
        // own range.
        require(value.isFinite() && value in descriptor.min..descriptor.max)
        channel.call(4) { nativeString(port); nativeString(control); writeDouble(value) }
    }

    override suspend fun key(code: Int, pressed: Boolean) {
        // Every control bound to this legacy key gets an update on every port. A press sends its
        // max and a release sends its defaultValue.
        engine.controls.filter { it.legacyKey == code }.forEach {
            input(it.port, it.id, if (pressed) it.max else it.defaultValue)
        }
    }

    override suspend fun key(player: Int, code: Int, pressed: Boolean) {
        require(player in 0..7)
        // Player 0 matches port "p1" and also port "0". Player 2 matches only "p3".
        engine.controls.filter {
            it.legacyKey == code &&
                (it.port == "p${player + 1}" || (player == 0 && it.port == "0"))
        }.forEach {
            input(it.port, it.id, if (pressed) it.max else it.defaultValue)
        }
    }

    override suspend fun option(id: String, value: String) {
        val descriptor = engine.options.firstOrNull { it.id == id }
            ?: throw IllegalStateException("native-option-missing")
        // Options that need a restart cannot be changed in a running session.
        require(!descriptor.requiresRestart) { "native-option-restart-required" }
        when (descriptor.type) {
            "boolean" -> require(value in setOf("true", "false"))
            "enum" -> require(descriptor.values.any { it.id == value })
            "number" -> value.toDouble().also { require(it.isFinite() && (descriptor.min == null || it >= descriptor.min!!) &&
                (descriptor.max == null || it <= descriptor.max!!)) }
            else -> require(value.length <= 4096)
        }
        channel.call(9) { nativeString(id); nativeString(value) }
        // The local value changes only after call 9 returns without throwing, so a failed call
        // leaves nativeOptionValues as it was.
        synchronized(values) { values[id] = value }
    }

    // Pause and resume share call 7: flag 1 pauses and flag 0 resumes.
    override suspend fun pause() { channel.call(7) { writeInt(1) } }

    override suspend fun resume() { channel.call(7) { writeInt(0) } }

    override suspend fun setVolume(percent: Int) { require(percent in 0..100) }

    override suspend fun presentation(composed: Boolean) {
        // When a present callback is supplied, it handles the change and call 14 is not sent.
        present?.let { it(composed); return }
        channel.call(14) { writeInt(if (composed) 1 else 0) }
    }

    override suspend fun reset() {
        require(CoreCapability.RESET in capabilities)
        channel.call(8)
        // After a reset, any recorded frame belongs to the old state and is dropped.
        last = null
    }

    override suspend fun save(): ByteArray {
        require(CoreCapability.SAVE_STATES in capabilities)
        val exported = channel.call(5)
        val total = exported.readLong()
        // The reply to call 5 holds only the total length, which must be between 1 byte and 128
        // MiB.
        require(total in 1..134_217_728L && exported.available() == 0)
        val bytes = ByteArray(total.toInt())
        var offset = 0
        // The state is fetched in chunks of at most 64 KiB.
        while (offset < bytes.size) {
            // Cancellation is checked between chunks, so a cancelled save stops before its next
            // request.
            coroutineContext.ensureActive()
            // For example, a 150000-byte state is read as 65536, 65536 and 18928 bytes over three
            // calls.
            val wanted = minOf(65536, bytes.size - offset)
            val requestOffset = offset
            val chunk = channel.call(16) {
                writeLong(requestOffset.toLong()); writeInt(wanted)
            }
            val read = chunk.readInt()
            // Each chunk must return exactly the requested count, with nothing after it.
            require(read == wanted && chunk.available() == read)
            chunk.readFully(bytes, offset, read)
            offset += read
        }
        return bytes
    }

    override suspend fun restore(bytes: ByteArray) {
        require(CoreCapability.SAVE_STATES in capabilities &&
            bytes.size in 1..134_217_728)
        // Call 6 announces the total size. Call 17 sends each chunk's offset, length and bytes,
        // and call 18 commits the whole state.
        channel.call(6) { writeLong(bytes.size.toLong()) }
        var offset = 0
        // The state is sent in chunks of at most 64 KiB, then committed.
        while (offset < bytes.size) {
            coroutineContext.ensureActive()
            val writing = minOf(65536, bytes.size - offset)
            val requestOffset = offset
            channel.call(17) {
                writeLong(requestOffset.toLong()); writeInt(writing); write(bytes, requestOffset, writing)
            }
            offset += writing
        }
        channel.call(18)
        // The recorded frame predates the restored state, so it is cleared.
        last = null
    }

    override suspend fun close() {
        // Only the first caller passes the compareAndSet. The detach callback runs even if
        // shutdown throws.
        if (!closed.compareAndSet(false, true)) return
        try { channel.shutdown() } finally { detach() }
    }
}
