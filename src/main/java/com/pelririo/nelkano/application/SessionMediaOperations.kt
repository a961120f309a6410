/*
 * Keeps captured images and recorded clips as files under one root directory and serves them to
 * owners through a JSON method dispatcher. An owner must first get a lease from start; call checks
 * that lease, checks the spec, confirms the session with current, takes a frame with picture and
 * reserves a Handle before writing its file. Recordings run as a job in the outer scope, with an
 * AVI writer and an optional audio channel. The leases and handles maps are shared state guarded
 * by guard. A handle stays live only while its owner's lease object and its own map entry are the
 * exact instances it was made with, so release, start and discard all end any work still in
 * flight.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

internal class SessionMediaOperations(
    directory: File,
    private val sessions: SessionOwner,
    private val pcm: SessionPcmTransport?,
    internal val platform: SessionMediaPlatform,
    private val documents: ModuleDocumentExchange,
    private val scope: CoroutineScope,
) {
    /**
     * Resolves the root to its canonical form and fails at construction if it is not a directory
     * and cannot be created.
     */
    private val root = directory.canonicalFile.apply { check(isDirectory || mkdirs()) }
    private val guard = Any()
    /**
     * Maps each owner to a plain identity token; start puts in a fresh token, so handles made
     * under an earlier lease fail the === test in live.
     */
    private val leases = mutableMapOf<String, Any>()
    /**
     * Keyed by random UUID string; reserve allows at most 32 entries in total and 8 per owner.
     */
    private val handles = mutableMapOf<String, Handle>()

    // Every 30 seconds, drops handles that are not recording and have been idle for ten minutes.
    private val ticker = scope.launch(Dispatchers.IO) { while (isActive) { delay(30_000); synchronized(guard) { handles.values.filter { it.state != "recording" && System.currentTimeMillis() - it.touched >= 10 * 60_000 } }.forEach(::discard) } }

    // Removes media files left behind by earlier runs.
    init { root.listFiles()?.filter { """[a-f0-9-]{36}[.](png|jpg|avi)""".toRegex().matches(it.name) }?.forEach(File::delete) }

    /**
     * Releasing first discards every existing handle of the owner before the new lease object
     * replaces the old one.
     */
    fun start(owner: String) { release(owner); synchronized(guard) { leases[owner] = Any() } }
    /**
     * Handles are collected under the lock but discarded outside it, because discard takes the
     * lock itself and also cancels jobs and detaches audio. Document exchanges for the owner are
     * cancelled as well.
     */
    fun release(owner: String) { synchronized(guard) { leases.remove(owner); handles.values.filter { it.owner == owner }.toList() }.also { documents.cancel(owner) }.forEach(::discard) }
    /**
     * Discards recording handles of every owner, not only one.
     */
    fun background() { synchronized(guard) { handles.values.filter { it.state == "recording" }.toList() }.forEach(::discard) }
    fun shutdown() { ticker.cancel(); synchronized(guard) { leases.keys.toList() }.forEach(::release) }
    /**
     * Throws "session-unavailable" when no session is active and "stale-session" when the active
     * session differs from ref; otherwise returns the Active state.
     */
    internal fun current(ref: SessionReference) = (sessions.state.value as? SessionState.Active ?: error("session-unavailable")).also { check(it.session == ref) { "stale-session" } }
    /**
     * The session object must have exactly two keys. The generation limit is 2^53−1, the largest
     * integer a double holds exactly, which matters because integer compares through doubles.
     */
    private fun reference(spec: JSONObject): SessionReference { val value = spec.getJSONObject("session"); require(value.length() == 2); return SessionReference(value.getString("id"), integer(value.get("generation"), 0, 9_007_199_254_740_991L)) }
    /**
     * Uses identity (===), so a handle with the same id but a replaced lease or entry counts as
     * revoked.
     */
    internal fun live(handle: Handle, granted: () -> Boolean) = granted() && synchronized(guard) { leases[handle.owner] === handle.lease && handles[handle.id] === handle }
    internal fun checkLive(handle: Handle, granted: () -> Boolean) { check(live(handle, granted)) { "module-revoked" } }

    /**
     * For kind "png" or "jpg" the file gets that extension and the kind becomes "image". For kind
     * "clip" the file gets ".avi" and the kind stays "clip".
     */
    private fun reserve(owner: String, ref: SessionReference, kind: String, width: Int, height: Int, rate: Int = 0, channels: Int = 0): Handle = synchronized(guard) {
        val lease = leases[owner] ?: error("module-revoked")
        // Counts run before the new entry is added, so the 9th handle of an owner or the 33rd
        // overall is refused.
        require(handles.values.count { it.owner == owner } < 8 && handles.size < 32) { "media-handle-limit" }
        val id = UUID.randomUUID().toString()
        Handle(id, owner, lease, ref, File(root, "$id.${if (kind == "clip") "avi" else kind}"), if (kind == "clip") "clip" else "image", width, height, rate, channels).also { handles[it.id] = it }
    }
    /**
     * A handle owned by someone else fails with the same error as a missing id. The permission
     * needed depends on the kind, and a successful lookup resets the idle timer that the ticker
     * checks.
     */
    private fun find(owner: String, spec: JSONObject, caps: Set<String>): Handle = synchronized(guard) { handles[spec.getString("id")]?.takeIf { it.owner == owner }?.also { require(((if (it.kind == "image") "media.capture" else "media.record") in caps)) { "permission-denied" }; it.touched = System.currentTimeMillis() } ?: error("media-handle-unavailable") }

    /**
     * Revocation is checked before anything else. media.capabilities takes no arguments; every
     * other method takes exactly one JSON object.
     */
    suspend fun call(owner: String, method: String, args: JSONArray, caps: Set<String>, granted: () -> Boolean): Any {
        check(granted() && synchronized(guard) { leases.containsKey(owner) }) { "module-revoked" }
        if (method == "media.capabilities") {
            require(args.length() == 0)
            val frame = (sessions.state.value as? SessionState.Active)?.frame
            // CPU images count as available when the frame has full ARGB data or a boolean pixel
            // array; a platform surface is the fallback source.
            val frameImages = frame?.hasCompleteArgb() == true || frame?.pixels?.isNotEmpty() == true
            val sharedImages = frame?.surface?.let(platform::surfaceAvailable) == true
            return JSONObject().put("capture", (frameImages || sharedImages) && "media.capture" in caps).put("recording", (frameImages || sharedImages) && "media.record" in caps)
                .put("audio", pcm != null && frame?.pcm?.isNotEmpty() == true).put("format", "video/x-msvideo")
                .put("imageFormats", JSONArray(listOf("png", "jpeg"))).put("maxChunkBytes", 64 * 1024).put("maxSeconds", 300)
                .put("maxClipBytes", 1024L * 1024L * 1024L).put("fullResolution", true).put("crop", true)
                .put("source", when { frameImages -> "cpu"; sharedImages -> "surface"; else -> "unavailable" })
                .put("audioSource", if (frame?.pcm?.isNotEmpty() == true) "session-pcm" else "unavailable")
        }
        require(args.length() == 1 && args[0] is JSONObject); val spec = args.getJSONObject(0)
        return when (method) {
            "media.capture" -> {
                require("media.capture" in caps) { "permission-denied" }
                keys(spec, setOf("session"), setOf("screen", "region", "format", "maxWidth", "maxHeight"))
                val ref = reference(spec); current(ref)
                val image = picture(ref, spec)
                // Without a maxWidth or maxHeight the bound equals the image size, so scale
                // returns the image unchanged.
                val maxWidth = if (spec.has("maxWidth")) integer(spec.get("maxWidth"), 1, 4096).toInt() else image.width
                val maxHeight = if (spec.has("maxHeight")) integer(spec.get("maxHeight"), 1, 4096).toInt() else image.height
                val screen = scale(image, maxWidth, maxHeight)
                val format = spec.optString("format", "png"); require(format in setOf("png", "jpeg"))
                val handle = reserve(owner, ref, if (format == "jpeg") "jpg" else "png", screen.width, screen.height)
                runCatching {
                    // The session and lease are checked again after the blocking write. If either
                    // changed, or the encoding failed, getOrElse discards the handle and its file
                    // and rethrows.
                    withContext(Dispatchers.IO) { handle.file.writeBytes(platform.image(screen, format)) }; current(ref); checkLive(handle, granted); status(handle)
                }.getOrElse { discard(handle); throw it }
            }
            "media.startRecording" -> {
                require("media.record" in caps) { "permission-denied" }; keys(spec, setOf("session"), setOf("fps", "maxSeconds"))
                val ref = reference(spec)
                // Only one recording may run at a time, across all owners.
                val active = current(ref); synchronized(guard) { require(handles.values.none { it.state == "recording" }) { "recording-already-active" } }
                val fps = spec.opt("fps")?.let { integer(it, 1, 30).toInt() } ?: 15
                val maxSeconds = spec.opt("maxSeconds")?.let { integer(it, 1, 300).toInt() } ?: 60
                // An empty spec gives the full visual frame, whose size fixes the clip dimensions.
                // Audio is used only when a PCM transport exists and the frame carries PCM data.
                val first = picture(ref, JSONObject()); val frame = active.frame; val audio = pcm != null && frame?.pcm?.isNotEmpty() == true
                // rate and channels stay 0 without audio; status reports audio as rate > 0.
                val handle = reserve(owner, ref, "clip", first.width, first.height, if (audio) frame!!.sampleRate else 0, if (audio) frame!!.channels else 0)
                runCatching {
                    val writer = withContext(Dispatchers.IO) { AviClipWriter(handle.file, first.width, first.height, fps, handle.rate, handle.channels) }
                    handle.writer = writer
                    val blocks = Channel<SessionPcmTransport.Block>(128)
                    // trySend never blocks the observer. When all 128 slots are full, the block is
                    // dropped, the failure is recorded and the job is cancelled.
                    if (audio) handle.detach = requireNotNull(pcm).observe(ref) { block -> if (!blocks.trySend(block).isSuccess) { handle.failure = "recording-audio-overflow"; handle.job?.cancel() } }
                    // Launched in the class scope, not the caller's, so the recording outlives
                    // this call and is stopped through handle.job.
                    handle.job = scope.launch(Dispatchers.IO) {
                        try {
                            recordingFinisher(handle, this@SessionMediaOperations, granted, blocks, writer, first, fps, maxSeconds, ref)
                            checkLive(handle, granted)
                            withContext(Dispatchers.IO) { writer.finalize(); writer.close() }
                            // An audio overflow recorded while the finisher ran still turns a
                            // normal finish into a failure here.
                            check(handle.failure == null) { handle.failure ?: "recording-failed" }
                        }
                        catch (cause: CancellationException) { throw cause }
                        catch (cause: Throwable) { handle.failure = cause.message ?: cause.javaClass.simpleName; handle.state = "failed"; handle.job = null; discard(handle) }
                    }
                    checkLive(handle, granted); status(handle)
                }.getOrElse { discard(handle); throw it }
            }
            "media.recording" -> { keys(spec, setOf("id")); find(owner, spec, caps).also { require(it.kind == "clip") }.let(::status) }
            "media.stopRecording" -> { keys(spec, setOf("id")); val h = find(owner, spec, caps); require(h.kind == "clip"); h.job?.cancelAndJoin(); checkLive(h, granted); status(h) }
            "media.read" -> { keys(spec, setOf("id", "offset", "length")); val h = find(owner, spec, caps); require(h.state == "complete") { "media-not-complete" }; val offsetValue = spec.get("offset"); val offset = integer(offsetValue, 0, h.file.length()); val lengthValue = spec.get("length"); val length = integer(lengthValue, 1, 64 * 1024).toInt(); require(length <= h.file.length() - offset)
                val data = withContext(Dispatchers.IO) { RandomAccessFile(h.file, "r").use { f -> ByteArray(length).also { f.seek(offset); f.readFully(it) } } }; checkLive(h, granted)
                JSONObject().put("dataBase64", Base64.getEncoder().encodeToString(data)).put("offset", offset).put("size", h.file.length())
            }
            "media.export" -> { keys(spec, setOf("id")); val h = find(owner, spec, caps); require(h.state == "complete"); checkLive(h, granted)
                val image = h.kind == "image"; val name = if (image) "Nelkano-capture.${h.file.extension}" else "Nelkano-clip.avi"; val type = if (image) "image/${if (h.file.extension == "jpg") "jpeg" else "png"}" else "video/x-msvideo"
                // A false result from the document exchange is reported as cancelled.
                val saved = documents.exportResource(owner, name, type, ResourceRef(h.file.path)); checkLive(h, granted); JSONObject().put("saved", saved).put("cancelled", !saved) }
            "media.remove", "media.release" -> { keys(spec, setOf("id")); discard(find(owner, spec, caps)); true }
            else -> error("unknown-media-operation")
        }
    }
    private fun status(h: Handle) = JSONObject().put("id", h.id).put("kind", h.kind).put("state", h.state).put("width", h.width).put("height", h.height).put("size", h.file.length()).put("mimeType", if (h.kind == "clip") "video/x-msvideo" else if (h.file.extension == "jpg") "image/jpeg" else "image/png").put("audio", h.rate > 0).put("frames", h.frames).put("audioBytes", h.audioBytes).apply { h.failure?.let { put("error", it) } }

    /**
     * The handle leaves the map first, so live fails at once for anything still using it. If its
     * job has not yet completed, this returns without closing the writer or deleting the file.
     */
    private fun discard(h: Handle) { synchronized(guard) { handles.remove(h.id) }; h.detach?.invoke(); h.detach = null; h.job?.cancel(); if (h.job?.isCompleted == false) return; runCatching { h.writer?.close() }; h.file.delete() }

    /**
     * screenMode 0 gives the combined visual. Mode n gives screen n−1, and only if its ARGB array
     * holds exactly width × height pixels.
     */
    suspend fun capturePlayerImage(ref: SessionReference, screenMode: Int): VideoScreen {
        val frame = sessions.captureVisualFrame(ref) ?: error("capture-unavailable")
        if (screenMode != 0) return frame.screens.getOrNull(screenMode - 1)
            ?.takeIf { it.width > 0 && it.height > 0 && it.argb.size.toLong() == it.width.toLong() * it.height }
            ?: error("capture-screen-unavailable")
        return frame.visual()
    }

    internal suspend fun picture(ref: SessionReference, spec: JSONObject): VideoScreen {
        val frame = sessions.captureVisualFrame(ref) ?: error("capture-unavailable")
        val base = if (spec.has("screen")) {
            // Index 0 falls back to the combined visual when the frame has no separate screens;
            // any other missing screen is an error.
            val index = integer(spec.get("screen"), 0, 1).toInt()
            frame.screens.getOrNull(index) ?: if (index == 0 && frame.screens.isEmpty()) frame.visual() else error("capture-screen-unavailable")
        } else frame.visual()
        return if (spec.has("region")) crop(base, spec.getJSONObject("region")) else base
    }

    private suspend fun VideoFrame.visual(): VideoScreen {
        // Each side must be 1 to 4096, with at most 16,777,216 pixels in total.
        require(width in 1..4096 && height in 1..4096 && width.toLong() * height <= 16_777_216) { "capture-size" }
        // Sources are tried in order: combined ARGB, then boolean pixels mapped to opaque white or
        // black, then the platform surface.
        combinedArgbOrNull()?.takeIf { it.size == width * height }?.let { return VideoScreen(width, height, it) }
        if (pixels.size == width * height) return VideoScreen(width, height, IntArray(pixels.size) { if (pixels[it]) 0xffffffffL.toInt() else 0xff000000L.toInt() })
        return surface?.let { platform.surface(it) } ?: error("capture-unavailable")
    }

    // Shrinks the image by nearest-neighbour sampling so that it fits within the given bounds.
    private fun scale(image: VideoScreen, maxWidth: Int, maxHeight: Int): VideoScreen {
        // The factor is capped at 1, so images never grow. For 800×600 with bounds 400×400 the
        // factor is min(0.5, 0.667) = 0.5, giving 400×300. Output index 401 then reads source row
        // 1·600/300 = 2 and column 1·800/400 = 2.
        val factor = minOf(1.0, minOf(maxWidth.toDouble() / image.width, maxHeight.toDouble() / image.height)); val w = maxOf(1, (image.width * factor).toInt()); val h = maxOf(1, (image.height * factor).toInt())
        if (w == image.width && h == image.height) return image
        return VideoScreen(w, h, IntArray(w * h) { image.argb[it / w * image.height / h * image.width + it % w * image.width / w] })
    }

    internal class Handle(
        val id: String,
        val owner: String,
        val lease: Any,
        val session: SessionReference,
        val file: File,
        val kind: String,
        val width: Int,
        val height: Int,
        val rate: Int = 0,
        val channels: Int = 0,
    ) {
        /**
         * Images are complete as soon as they are made; clips start as "recording" and the job
         * sets "failed" on error.
         */
        @Volatile
        var state = if (kind == "image") "complete" else "recording"

        @Volatile
        var touched = System.currentTimeMillis()

        @Volatile
        var job: Job? = null

        @Volatile
        var detach: (() -> Unit)? = null

        @Volatile
        var frames = 0

        @Volatile
        var audioBytes = 0L

        @Volatile
        var failure: String? = null

        @Volatile
        var writer: AviClipWriter? = null
        val gate = Mutex()
    }

    companion object {
        /**
         * x and y may each range from 0 up to the image size, but the region must fit. For width
         * 100 and x 90, a width of 20 is rejected because only 10 columns remain.
         */
        fun crop(image: VideoScreen, region: JSONObject): VideoScreen {
            keys(region, setOf("x", "y", "width", "height"))
            val x = integer(region.get("x"), 0, image.width.toLong()).toInt();
            val y = integer(region.get("y"), 0, image.height.toLong()).toInt()
            val w = integer(region.get("width"), 1, image.width.toLong()).toInt();
            val h = integer(region.get("height"), 1, image.height.toLong()).toInt()
            require(w <= image.width - x && h <= image.height - y) { "capture-region" }
            return VideoScreen(
                w,
                h,
                IntArray(w * h) { image.argb[(it / w + y) * image.width + x + it % w] }
            )
        }

        private fun integer(v: Any, min: Long, max: Long): Long {
            // Accepts only a Number whose double value is finite, whole and in range: 2.0 passes,
            // while 2.5, NaN and strings fail.
            val number = v as? Number; val decimal = number?.toDouble() ?: Double.NaN; require(number != null && decimal.isFinite() && decimal % 1 == 0.0 && decimal in min.toDouble()..max.toDouble()); return number.toLong()
        }

        private fun keys(value: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) {
            // Missing required keys and unknown extra keys both fail with "invalid-media-object".
            require(required.all(value::has) && value.keys().asSequence().all { it in required || it in optional }) { "invalid-media-object" }
        }
    }
}
