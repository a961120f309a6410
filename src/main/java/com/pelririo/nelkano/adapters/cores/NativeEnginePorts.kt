/*
 * Adapts a native engine channel into the domain ports for memory access, graphics, camera input,
 * the timeline and media slots. Each port is a working implementation only when its feature name
 * is in the enabled set; otherwise it is the matching Unsupported object. Every native call goes
 * through rpc, which sends a method name and JSON parameters over channel call 15 and parses the
 * single string reply as JSON. Byte payloads such as images, states and audio travel as blobs:
 * upload begins, writes and commits them in 48 KiB chunks, and download reads them back and checks
 * a SHA-256 digest. Replies are checked against count and size limits before they become domain
 * values.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreByteOrder
import com.pelririo.nelkano.domain.CoreCameraCapabilities
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.CoreFrameRule
import com.pelririo.nelkano.domain.CoreGraphicsCapabilities
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreMemoryChange
import com.pelririo.nelkano.domain.CoreMemoryDelta
import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryRead
import com.pelririo.nelkano.domain.CoreMemoryRegion
import com.pelririo.nelkano.domain.CoreMemorySpace
import com.pelririo.nelkano.domain.CoreMemoryWatch
import com.pelririo.nelkano.domain.CoreMemoryWrite
import com.pelririo.nelkano.domain.CoreMemoryWriteResult
import com.pelririo.nelkano.domain.CoreModCapabilities
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.CoreTexture
import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.DEFAULT_FRAME_DURATION_NANOS
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineSnapshot
import com.pelririo.nelkano.domain.UnsupportedCoreCameraPort
import com.pelririo.nelkano.domain.UnsupportedCoreGraphicsPort
import com.pelririo.nelkano.domain.UnsupportedCoreModPort
import com.pelririo.nelkano.domain.UnsupportedCoreTimelinePort
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The four port properties are chosen once, at construction, but media and changeMedia check the
 * enabled set on every call.
 */
internal class NativeEnginePorts(
    private val channel: NativeEngineChannel,
    private val enabled: Set<String>,
) {
    /**
     * The mod port is switched on by the feature name "memory".
     */
    val mod: CoreModPort = if ("memory" in enabled) Memory() else UnsupportedCoreModPort
    val graphics: CoreGraphicsPort = if ("graphics" in enabled) Graphics() else UnsupportedCoreGraphicsPort
    val camera: CoreCameraPort = if ("camera" in enabled) Camera() else UnsupportedCoreCameraPort
    val timeline: CoreTimelinePort = if ("timeline" in enabled) Timeline() else UnsupportedCoreTimelinePort
    /**
     * Returns an empty list without any native call when media is not enabled. Otherwise it reads
     * at most 32 slots and rejects the whole reply if any id or name is out of range, if content
     * ids repeat, if the selected id is not among them, or if two slots share an id.
     */
    suspend fun media(): List<NativeMediaSlot> {
        if ("media" !in enabled) return emptyList()
        return objects(list("media.list"), 32).map { item ->
            NativeMediaSlot(
                id = item.getString("id").also { require(it.length in 1..128) },
                name = item.getString("name").also { require(it.length in 1..256) },
                contentIds = strings(item, "contentIds", 128).also { ids ->
                    require(ids.distinct().size == ids.size)
                    require(ids.all { it.length in 1..256 })
                },
                selectedContentId = if (item.has("selectedContentId") && !item.isNull("selectedContentId")) item.optString("selectedContentId") else null,
                ejectable = item.optBoolean("ejectable"),
            ).also { require(it.selectedContentId == null || it.selectedContentId in it.contentIds) }
        }.also { slots -> require(slots.map(NativeMediaSlot::id).distinct().size == slots.size) }
    }
    /**
     * Re-reads the slot list so that the requested change is checked against the current native
     * state. Because slot ids are unique after media(), a null from singleOrNull can only mean the
     * slot is absent.
     */
    suspend fun changeMedia(slot: String, contentId: String?) {
        if ("media" !in enabled) throw IllegalArgumentException("native-media-unavailable")
        val current = media().singleOrNull { it.id == slot } ?: throw IllegalStateException("native-media-slot-missing")
        // A null contentId is an eject, which is allowed only for an ejectable slot.
        if (contentId == null) require(current.ejectable) { "native-media-content-missing" }
        else require(contentId in current.contentIds) { "native-media-content-missing" }
        // A null content id is sent as JSON null, so the key is always present in the request.
        rpc("media.change", JSONObject().put("slot", slot).put("contentId", contentId ?: JSONObject.NULL))
    }
    /**
     * Serializes the parameters and limits them to 1 MiB of encoded bytes. The reply must be
     * exactly one native string with nothing after it. nextValue returns whatever JSON value the
     * text starts with, and obj and list then narrow that value.
     */
    private suspend fun rpc(method: String, value: JSONObject = JSONObject()): Any {
        val parameters = value.toString()
        require(parameters.toByteArray().size <= 1024 * 1024) { "native-extension-request-quota" }
        val input = channel.call(15) { nativeString(method); nativeString(parameters) }
        val body = input.nativeString()
        require(input.available() == 0) { "native-extension-trailing-data" }
        return JSONTokener(body).nextValue()
    }
    /**
     * Fails when the reply is not a JSON object, for example an array or a bare string.
     */
    private suspend fun obj(method: String, value: JSONObject = JSONObject()) = rpc(method, value) as? JSONObject ?: throw IllegalStateException("native-extension-object")
    private suspend fun list(method: String, value: JSONObject = JSONObject()) = rpc(method, value) as? JSONArray ?: throw IllegalStateException("native-extension-array")
    /**
     * Checks the count before building the list. getJSONObject throws if any element is not an
     * object.
     */
    private fun objects(array: JSONArray, max: Int): List<JSONObject> {
        require(array.length() <= max) { "native-extension-item-quota" }
        return List(array.length()) { array.getJSONObject(it) }
    }
    /**
     * A missing field, or one that is not an array, yields an empty list. Each entry is capped at
     * 4096 characters.
     */
    private fun strings(json: JSONObject, name: String, max: Int = 256): List<String> {
        val array = json.optJSONArray(name) ?: return emptyList()
        require(array.length() <= max)
        return List(array.length()) { array.getString(it).also { value -> require(value.length <= 4096) } }
    }
    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    /**
     * Bounds the encoded text before decoding, so an oversized reply is never allocated. For max
     * 49152 the bound is (49154 / 3) * 4 = 65536 characters, the exact padded length. The bound
     * can admit up to two extra bytes: max 4 allows 8 characters, which can decode to 6 bytes. The
     * size check after decoding catches that.
     */
    private fun decode(text: String, max: Int): ByteArray {
        require(text.length.toLong() <= (max.toLong() + 2) / 3 * 4)
        return Base64.getDecoder().decode(text).also { require(it.size <= max) }
    }
    /**
     * Produces 64 lowercase hex characters, the same form that download and timeline capabilities
     * require.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
    private fun range(item: CoreMemoryRange) = JSONObject().put("spaceId", item.spaceId).put("address", item.address).put("length", item.length)
    /**
     * Ranges are limited to 128, with non-negative addresses and lengths and at most 256 KiB in
     * total. The sum is kept in a Long so that large lengths cannot wrap, and overlapping ranges
     * count once each.
     */
    private fun encodeRanges(values: List<CoreMemoryRange>): JSONArray {
        require(values.size <= 128)
        var total = 0L
        values.forEach { require(it.address >= 0 && it.length >= 0); total += it.length }
        require(total <= 256 * 1024)
        return JSONArray(values.map(::range))
    }
    // Sends the bytes in chunks as a native blob; on any failure the blob is released before rethrowing.
    private suspend fun upload(bytes: ByteArray): JSONObject {
        // The 16 MiB cap matches the largest image argb can produce and the largest state timeline
        // capabilities accept.
        require(bytes.size <= 16L * 1024 * 1024) { "native-blob-quota" }
        val digest = sha(bytes)
        // The size and digest are declared up front. The returned id names the blob in every later
        // call.
        val begin = obj("blob.begin", JSONObject().put("size", bytes.size).put("sha256", digest))
        val id = begin.getString("id").also { require(it.length in 1..128) }
        try {
            var offset = 0
            while (offset < bytes.size) {
                // For 100000 bytes the chunks are 49152, 49152 and 1696, and the expected received
                // values are 49152, 98304 and 100000.
                val count = minOf(48 * 1024, bytes.size - offset)
                val written = obj("blob.write", JSONObject().put("id", id).put("offset", offset).put("dataBase64", encode(bytes.copyOfRange(offset, offset + count))))
                offset += count
                // The native side must report the running total after each chunk, so a lost or
                // duplicated chunk stops the upload.
                require(written.getInt("received") == offset) { "native-blob-offset" }
            }
            // The commit reply must echo the same id.
            obj("blob.commit", JSONObject().put("id", id)).let { require(it.getString("id") == id) }
        } catch (throwable: Throwable) {
            // runCatching keeps a failing release from hiding the original error.
            runCatching { rpc("blob.release", JSONObject().put("id", id)) }
            throw throwable
        }
        // Returns the descriptor shape that download and the native methods accept. After a
        // successful upload the caller must release the blob, as withImage and state do.
        return JSONObject().put("id", id).put("size", bytes.size).put("sha256", digest)
    }
    private suspend fun release(blob: JSONObject) { rpc("blob.release", JSONObject().put("id", blob.getString("id"))) }
    // Reads a native blob in chunks, verifies its hash and releases it afterwards.
    private suspend fun download(blob: JSONObject, max: Int = 16 * 1024 * 1024): ByteArray {
        // The size, id and digest are all validated before any chunk is read. Audio uses a smaller
        // max than the default.
        val size = blob.getInt("size").also { require(it in 0..max) }
        val id = blob.getString("id").also { require(it.length in 1..128) }
        val digest = blob.getString("sha256").also { require(it.matches(Regex("[a-f0-9]{64}"))) }
        return try {
            var offset = 0
            ByteArray(size).also { result ->
                while (offset < size) {
                    val count = minOf(48 * 1024, size - offset)
                    // Each chunk is decoded with max equal to the requested count, so the reply
                    // cannot return more than was asked for.
                    val chunk = decode(obj("blob.read", JSONObject().put("id", id).put("offset", offset).put("length", count)).getString("dataBase64"), count)
                    require(chunk.size == count) { "native-blob-truncated" }
                    chunk.copyInto(result, offset)
                    offset += count
                }
                // The digest covers the whole assembled array, not the individual chunks.
                require(sha(result) == digest) { "native-blob-hash" }
            }
        } catch (throwable: Throwable) {
            release(blob)
            throw throwable
        }.also { release(blob) }
    }
    /**
     * Packs each pixel as four little-endian bytes, so 0xFF112233 becomes 33 22 11 FF. Each side
     * is limited to 1..4096 and the area to 4 Mi pixels: 4096x1024 passes, 4096x4096 does not. The
     * largest buffer is therefore 16 MiB, exactly the upload quota.
     */
    private fun argb(image: VideoScreen): ByteArray {
        require(image.width in 1..4096 && image.height in 1..4096 && image.width.toLong() * image.height <= 4L * 1024 * 1024)
        require(image.argb.size.toLong() == image.width.toLong() * image.height)
        return ByteBuffer.allocate(image.argb.size * 4).order(ByteOrder.LITTLE_ENDIAN).also { buffer -> image.argb.forEach(buffer::putInt) }.array()
    }
    private suspend fun withImage(method: String, key: String, image: VideoScreen?) {
        // Camera methods name the target "port" and all others name it "id".
        val value = JSONObject().put(if (method.startsWith("camera.")) "port" else "id", key)
        // A null image is sent as JSON null, and no blob is created.
        if (image == null) { rpc(method, value.put("image", JSONObject.NULL)); return }
        val pixels = upload(argb(image))
        try {
            rpc(method, value.put("image", JSONObject().put("width", image.width).put("height", image.height).put("argb", pixels)))
        } catch (throwable: Throwable) {
            release(pixels)
            throw throwable
        }
        // The pixel blob is released whether the call succeeds or fails.
        release(pixels)
    }
    /**
     * The reverse of argb. The int view takes the buffer's little-endian order, and the byte count
     * must equal width times height times four before the pixels are copied.
     */
    private suspend fun screen(value: JSONObject): VideoScreen {
        val width = value.getInt("width").also { require(it in 1..4096) }
        val height = value.getInt("height").also { require(it in 1..4096) }
        require(width.toLong() * height <= 4L * 1024 * 1024)
        val bytes = download(value.getJSONObject("argb"))
        require(bytes.size.toLong() == width.toLong() * height * 4)
        val pixels = IntArray(width * height)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels)
        return VideoScreen(width, height, pixels)
    }
    private suspend fun frame(value: JSONObject): VideoFrame {
        // The top-level object is itself the first screen, followed by up to two more from
        // "screens".
        val metadata = listOf(value) + (value.optJSONArray("screens")?.let { objects(it, 2) } ?: emptyList())
        // Sums the declared areas before any pixels are downloaded, so an oversized frame costs no
        // transfer. A 2048x1024 main screen plus two 1024x1024 screens totals 4194304 pixels,
        // exactly the limit.
        require(metadata.sumOf { val width = it.getInt("width"); val height = it.getInt("height"); require(width in 1..4096 && height in 1..4096); width.toLong() * height } <= 4L * 1024 * 1024)
        val first = screen(value)
        val extra = value.optJSONArray("screens")?.let { array -> objects(array, 2).map { screen(it) } } ?: emptyList()
        // Checks the total again against the pixels that actually arrived.
        require(first.argb.size + extra.sumOf { it.argb.size.toLong() } <= 4L * 1024 * 1024)
        // Audio is optional and defaults to an empty array.
        val pcm = value.optJSONObject("pcm")?.let { download(it, 3_072_000) } ?: ByteArray(0)
        val sampleRate = value.optInt("sampleRate", 44_100).also { require(it in 8_000..192_000) }
        val channels = value.optInt("channels", 2).also { require(it in 1..8) }
        // The audio length must be a whole number of two-bytes-per-channel frames. For stereo that
        // means a multiple of 4.
        require(pcm.size % (channels * 2) == 0)
        return VideoFrame(
            width = first.width, height = first.height, argb = first.argb, pcm = pcm, sampleRate = sampleRate, channels = channels, screens = extra,
            canSave = value.optBoolean("canSave", true),
            frameDurationNanos = value.optLong("frameDurationNanos", DEFAULT_FRAME_DURATION_NANOS).also { require(it in 1..1_000_000_000L) },
            emulatedNanos = if (value.has("emulatedNanos")) value.optLong("emulatedNanos") else null,
            frameNumber = if (value.has("frameNumber")) value.optLong("frameNumber") else null,
        )
    }
    /**
     * A missing or non-numeric field gives 0 and a negative value is rejected. Larger values are
     * clamped to the local ceiling: a native maxRanges of 500 becomes 128.
     */
    private fun limit(json: JSONObject, name: String, max: Int): Int = json.optInt(name).also { require(it >= 0) }.coerceAtMost(max)
    /**
     * Each write must carry expected bytes of the same length as its data. Totals are limited to
     * 128 writes and 256 KiB of data.
     */
    private fun encodeWrites(writes: List<CoreMemoryWrite>): JSONArray {
        require(writes.size <= 128)
        require(writes.sumOf { it.data.size.toLong() } <= 256 * 1024)
        return JSONArray(writes.map { write ->
            require(write.address >= 0 && write.expected.size == write.data.size)
            JSONObject().put("spaceId", write.spaceId).put("address", write.address)
                .put("dataBase64", encode(write.data)).put("expectedBase64", encode(write.expected))
        })
    }
    /**
     * Implements the mod port with the memory.* native methods and the shared encoding helpers.
     */
    private inner class Memory : CoreModPort {
        /**
         * Accepts up to 64 memory spaces with up to 256 regions each. An unknown byteOrder name
         * makes valueOf throw, which fails the whole call.
         */
        override suspend fun capabilities(): CoreModCapabilities {
            val json = obj("memory.capabilities")
            val spaces = json.optJSONArray("memorySpaces")?.let { array ->
                objects(array, 64).map { item ->
                    CoreMemorySpace(
                        addressBits = item.getInt("addressBits").also { require(it in 1..64) },
                        id = item.getString("id"),
                        byteOrder = CoreByteOrder.valueOf(item.getString("byteOrder")),
                        regions = objects(item.getJSONArray("regions"), 256).map { region ->
                            val start = region.getLong("start")
                            val length = region.getLong("length")
                            // The last check keeps start + length within Long. A start of
                            // Long.MAX_VALUE - 10 with length 10 passes, while length 11 is
                            // rejected.
                            require(start >= 0 && length > 0 && start <= Long.MAX_VALUE - length)
                            CoreMemoryRegion(region.getString("id"), start, length, region.getBoolean("readable"), region.getBoolean("writable"))
                        },
                    )
                }
            } ?: emptyList()
            return CoreModCapabilities(
                memoryRead = json.optBoolean("memoryRead"), memoryWrite = json.optBoolean("memoryWrite"),
                atomicWrite = json.optBoolean("atomicWrite"), frameRules = json.optBoolean("frameRules"),
                memorySpaces = spaces,
                maxRanges = limit(json, "maxRanges", 128),
                maxBytes = limit(json, "maxBytes", 256 * 1024),
                maxFrameRules = limit(json, "maxFrameRules", 128),
                maxFrameRuleBytes = limit(json, "maxFrameRuleBytes", 64 * 1024),
                memoryObserve = json.optBoolean("memoryObserve"),
                maxWatches = limit(json, "maxWatches", 128),
                maxWatchBytes = limit(json, "maxWatchBytes", 256 * 1024),
                maxWatchRanges = limit(json, "maxWatchRanges", 128),
            )
        }
        /**
         * Replies are matched to requests by position. Each reply must repeat its request's space
         * and address and return exactly the requested length, and decode already rejects anything
         * longer.
         */
        override suspend fun readMemory(ranges: List<CoreMemoryRange>): List<CoreMemoryRead> {
            val result = objects(list("memory.read", JSONObject().put("ranges", encodeRanges(ranges))), 128)
            require(result.size == ranges.size)
            return result.mapIndexed { index, item ->
                val request = ranges[index]
                val data = decode(item.getString("dataBase64"), request.length)
                require(item.getString("spaceId") == request.spaceId && item.getLong("address") == request.address && data.size == request.length)
                CoreMemoryRead(request.spaceId, request.address, data)
            }
        }
        override suspend fun writeMemory(writes: List<CoreMemoryWrite>): CoreMemoryWriteResult {
            val json = obj("memory.write", JSONObject().put("writes", encodeWrites(writes)))
            // A conflict index is read only when the key is present and not null, and it must
            // point into the submitted writes.
            val conflict = if (json.has("conflictIndex") && !json.isNull("conflictIndex")) json.optInt("conflictIndex").also { require(it in writes.indices) } else null
            return CoreMemoryWriteResult(json.getBoolean("applied"), conflict)
        }
        /**
         * Condition bytes and write bytes are each capped at 64 KiB. That is stricter than the 256
         * KiB encodeWrites allows, so the lower limit applies.
         */
        override suspend fun installRule(rule: CoreFrameRule) {
            require(rule.id.length in 1..128 && rule.conditions.size <= 128)
            require(rule.conditions.sumOf { it.expected.size.toLong() } <= 64 * 1024)
            require(rule.writes.sumOf { it.data.size.toLong() } <= 64 * 1024)
            val json = JSONObject().put("id", rule.id)
                    .put("conditions", JSONArray(rule.conditions.map { condition ->
                        require(condition.address >= 0)
                        JSONObject().put("spaceId", condition.spaceId).put("address", condition.address)
                            .put("expectedBase64", encode(condition.expected))
                    }))
                    .put("writes", encodeWrites(rule.writes))
            rpc("memory.installRule", json)
        }
        /**
         * The reply must be a JSON boolean; anything else throws.
         */
        override suspend fun removeRule(id: String) = rpc("memory.removeRule", JSONObject().put("id", id)) as? Boolean ?: throw IllegalStateException("native-extension-boolean")

        override suspend fun observe(watch: CoreMemoryWatch) {
            // everyFrames must be between 1 and 1000000, and the ranges follow the same limits as
            // reads.
            require(watch.id.length in 1..128 && watch.everyFrames in 1..1_000_000)
            rpc("memory.observe", JSONObject().put("id", watch.id).put("everyFrames", watch.everyFrames).put("ranges", encodeRanges(watch.ranges)))
        }

        /**
         * The reply must be a JSON boolean, as for removeRule.
         */
        override suspend fun unobserve(id: String) = rpc("memory.unobserve", JSONObject().put("id", id)) as? Boolean ?: throw IllegalStateException("native-extension-boolean")

        /**
         * With an empty id list, any returned change fails the membership check, so the native
         * side must return nothing.
         */
        override suspend fun takeChanges(ids: List<String>): List<CoreMemoryChange> {
            require(ids.size <= 128 && ids.all { it.length in 1..128 })
            // Total decoded bytes across all returned changes.
            var total = 0
            return objects(list("memory.takeChanges", JSONObject().put("ids", JSONArray(ids))), 128).map { item ->
                val id = item.getString("id"); require(id in ids)
                CoreMemoryChange(id, item.getLong("sequence"), item.getLong("frame"), item.getLong("changes"),
                    objects(item.getJSONArray("ranges"), 128).map { range ->
                        val before = decode(range.getString("beforeBase64"), 256 * 1024)
                        val after = decode(range.getString("dataBase64"), 256 * 1024)
                        // The running total spans every range of every change in the reply and is
                        // checked after each range. Two ranges of 128 KiB before plus 128 KiB
                        // after reach the 512 KiB limit exactly, and one more byte fails. Before
                        // and after must also have equal lengths.
                        total += before.size + after.size; require(total <= 512 * 1024 && before.size == after.size)
                        CoreMemoryDelta(range.getString("spaceId"), range.getLong("address").also { address -> require(address >= 0) }, before, after)
                    })
            }
        }
    }
    private inner class Graphics : CoreGraphicsPort {
        override suspend fun capabilities(): CoreGraphicsCapabilities {
            // Missing resolution scales give an empty list. At most 16 scales are accepted, each
            // between 1 and 16.
            val json = obj("graphics.capabilities"); val array = json.optJSONArray("resolutionScales") ?: JSONArray()
            require(array.length() <= 16)
            return CoreGraphicsCapabilities(List(array.length()) { array.getInt(it).also { scale -> require(scale in 1..16) } }, json.optBoolean("textures"), strings(json, "limitations"))
        }
        override suspend fun resolutionScale(scale: Int) { require(scale in 1..16); rpc("graphics.resolutionScale", JSONObject().put("scale", scale)) }
        /**
         * Accepts up to 512 textures, each with a bounded id and dimensions.
         */
        override suspend fun textureIds() = objects(list("graphics.textureIds"), 512).map {
            CoreTexture(it.getString("textureId").also { id -> require(id.length in 1..128) }, it.getInt("width").also { width -> require(width in 1..4096) }, it.getInt("height").also { height -> require(height in 1..4096) })
        }
        /**
         * A null image sends JSON null and uploads nothing.
         */
        override suspend fun replaceTexture(id: String, image: VideoScreen?) { require(id.length in 1..128); withImage("graphics.replaceTexture", id, image) }
    }
    private inner class Camera : CoreCameraPort {
        override suspend fun capabilities(): CoreCameraCapabilities {
            // Up to 32 ports are accepted. A missing maxWidth or maxHeight reads as 0.
            val json = obj("camera.capabilities")
            return CoreCameraCapabilities(strings(json, "ports", 32), json.optInt("maxWidth").also { require(it in 0..4096) }, json.optInt("maxHeight").also { require(it in 0..4096) }, strings(json, "limitations"))
        }
        override suspend fun deliver(port: String, image: VideoScreen?) { require(port.length in 1..128); withImage("camera.deliver", port, image) }
    }
    private inner class Timeline : CoreTimelinePort {
        /**
         * Up to 1024 input codes are accepted, and the state size cap equals the upload quota. An
         * empty or missing romSha256 becomes null; otherwise it must be 64 lowercase hex
         * characters.
         */
        override suspend fun capabilities(): CoreTimelineCapabilities = obj("timeline.capabilities").run {
            val array = optJSONArray("inputCodes") ?: JSONArray(); require(array.length() <= 1024)
            CoreTimelineCapabilities(
                supported = optBoolean("supported"), coreFormat = optString("coreFormat"),
                maxStateBytes = optInt("maxStateBytes").also { require(it in 0..16 * 1024 * 1024) }, inputCodes = List(array.length(), array::getInt), touch = optBoolean("touch"), limitations = strings(this, "limitations"),
                romSha256 = optString("romSha256").takeIf { it.isNotEmpty() }?.also { require(it.matches(Regex("[a-f0-9]{64}"))) },
            )
        }
        /**
         * download already checks the blob's own digest. The reply's separate sha256 field must
         * match as well before the snapshot is built.
         */
        override suspend fun capture() = obj("timeline.capture").run { val bytes = download(getJSONObject("blob")); sha(bytes).let { require(getString("sha256") == it) }; TimelineSnapshot(bytes, sha(bytes)) }
        // Uploads the state blob, passes it to the given method and always releases it.
        suspend fun state(method: String, bytes: ByteArray) { val blob = upload(bytes); try { rpc(method, JSONObject().put("blob", blob)) } catch (throwable: Throwable) { release(blob); throw throwable }; release(blob) }
        /**
         * validate and restore follow the same upload, call and release path and differ only in
         * the native method name.
         */
        override suspend fun validate(bytes: ByteArray) { state("timeline.validate", bytes) }
        override suspend fun restore(bytes: ByteArray) { state("timeline.restore", bytes) }
        /**
         * Module keys become a JSON object mapping each key to its code array. A missing touch is
         * sent as JSON null, and the reply is decoded like any other frame.
         */
        override suspend fun advance(input: TimelineInput): VideoFrame {
            require(input.keys.size <= 1024 && input.physicalKeys.size <= 1024 && input.moduleKeys.size <= 128)
            val json = JSONObject().put("keys", JSONArray(input.keys)).put("physicalKeys", JSONArray(input.physicalKeys))
                .put("moduleKeys", JSONObject().also { result -> input.moduleKeys.forEach { (key, codes) -> require(key.length <= 256 && codes.size <= 1024); result.put(key, JSONArray(codes)) } })
                .put("touch", input.touch?.let { touch -> JSONObject().put("x", touch.x).put("y", touch.y).put("pressed", touch.pressed) } ?: JSONObject.NULL)
            return frame(obj("timeline.advance", json))
        }
        /**
         * Sends no parameters and decodes the reply with the same frame rules as advance.
         */
        override suspend fun picture(): VideoFrame = frame(obj("timeline.picture"))
    }
}
