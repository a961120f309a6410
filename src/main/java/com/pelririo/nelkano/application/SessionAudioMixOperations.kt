package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.abs

/** Owner-scoped PCM clips scheduled at absolute target frames. */
class SessionAudioMixOperations(
    directory: File,
    private val sessions: SessionOwner,
    private val pcm: SessionPcmTransport?,
) {
    /**
     * One uploaded clip: its handle, owning module and the lease it was created under, the session
     * it belongs to, its declared size and SHA-256 hex, its PCM format, and the file that chunks
     * are appended to.
     */
    private class Clip(
        val id: String,
        val owner: String,
        val lease: Any,
        val session: SessionReference,
        val size: Int,
        val hash: String,
        val rate: Int,
        val channels: Int,
        val file: File,
    ) {
        /**
         * Stays null until commit has checked the file. Once it is set, write and commit are
         * refused and play can use the data.
         */
        var bytes: ByteArray? = null
        /**
         * Counts the bytes appended so far. Each write must start exactly at this offset, so
         * chunks arrive in order with no gaps or overlaps.
         */
        var received = 0
        /**
         * Refreshed on each handle lookup. The sweep in call drops a clip once 600000 ms (ten
         * minutes) pass without a lookup.
         */
        var touched = System.currentTimeMillis()
    }

    /**
     * Canonical path of the directory that holds the clip files, each named after its UUID.
     */
    private val root = directory.canonicalFile
    /**
     * Protects leases and clips. Both call and the lifecycle methods take it, and the lifecycle
     * methods never take gate.
     */
    private val guard = Any()
    /**
     * Serializes whole call invocations, including their suspensions on Dispatchers.IO, so only
     * one request at a time runs its validation and quota checks.
     */
    private val gate = Mutex()
    /**
     * Maps each owner to a fresh identity object made by start. Requests compare it with === to
     * notice a release or restart that happened while they ran.
     */
    private val leases = mutableMapOf<String, Any>()
    private val clips = mutableMapOf<String, Clip>()

    init {
        // Construction fails with IllegalStateException when the directory neither exists nor can
        // be created.
        check(root.mkdirs() || root.isDirectory)
        // Deletes files named as a 36-character id plus .pcm. Clips left from an earlier instance
        // have no entry in clips and cannot be resumed.
        root.listFiles()
            ?.filter { Regex("[a-f0-9-]{36}[.]pcm").matches(it.name) }
            ?.forEach(File::delete)
    }

    /**
     * Handles one module request and returns either a JSONObject, a Boolean, or an exception whose
     * message is a short error code.
     */
    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray,
        caps: Set<String>,
        granted: () -> Boolean,
    ): Any = gate.withLock {
        require("audio.mix" in caps) { "permission-denied" }
        // The lease is captured once per request. An owner that never called start, or has since
        // been released, gets module-revoked.
        val lease = synchronized(guard) { leases[owner] } ?: error("module-revoked")
        // The owner must still be granted and hold the same lease it started with.
        fun live() = check(granted() && synchronized(guard) { leases[owner] === lease }) { "module-revoked" }
        live()
        // Exactly one argument is accepted, and it must be a JSON object.
        require(args.length() == 1 && args[0] is JSONObject)
        val request = args.getJSONObject(0)
        // The sweep runs on every request, even one that fails later. With no active session,
        // session is null and every clip is dropped.
        synchronized(guard) {
            val session = (sessions.state.value as? SessionState.Active)?.session
            // Drop clips of other sessions and clips idle for ten minutes.
            clips.values.filter { it.session != session || System.currentTimeMillis() - it.touched >= 600_000 }
                .forEach { expired ->
                    clips.remove(expired.id)
                    pcm?.mix?.removeClip(expired.owner, expired.id)
                    expired.file.delete()
                }
        }

        // Throws stale-session unless the active session equals the given reference. Later steps
        // rely on the returned state.
        fun current(session: SessionReference): SessionState.Active {
            val state = sessions.state.value
            check(state is SessionState.Active && state.session == session) { "stale-session" }
            return state
        }

        // Reads the nested session object. Its generation is bounded to 0..9_007_199_254_740_991.
        fun ref(value: JSONObject): SessionReference {
            val session = value.getJSONObject("session")
            ModuleAudioOperations.keys(session, setOf("id", "generation"))
            return SessionReference(
                session.getString("id"),
                ModuleAudioOperations.integer(session.get("generation"), 0, 9_007_199_254_740_991L),
            )
        }

        fun number(value: Any, minimum: Long, maximum: Long): Long =
            ModuleAudioOperations.integer(value, minimum, maximum)

        // Finds a clip only when it belongs to this owner under the current lease, so another
        // owner's handle fails the same way as a missing one.
        fun clip(id: String): Clip = synchronized(guard) {
            clips[id]?.takeIf { it.owner == owner && it.lease === lease }?.also {
                it.touched = System.currentTimeMillis()
            } ?: error("audio-mix-handle-unavailable")
        }

        // supported is true only when a transport exists, reports no failure, the session frame
        // has non-empty pcm, and the clock has a frame. Missing values fall back to sampleRate 0,
        // frame null and paused true.
        if (method == "audioMix.capabilities") {
            ModuleAudioOperations.keys(request, setOf("session"))
            val session = ref(request)
            val current = current(session)
            val clock = pcm?.mixClock(session)
            val format = current.frame
            val pcmReady = pcm != null && pcm.failure.value == null && format?.pcm?.isNotEmpty() == true
            return@withLock JSONObject()
                .put("supported", pcmReady && clock?.frame != null)
                .put("scope", "core-pcm-playback")
                .put("format", "pcm-s16le")
                .put("sampleRate", format?.sampleRate ?: 0)
                .put("channels", format?.channels ?: 0)
                .put("frame", clock?.frame ?: JSONObject.NULL)
                .put("epoch", clock?.epoch ?: 0L)
                .put("paused", clock?.paused ?: true)
                .put("sync", "session-frame")
                .put("maxChunkBytes", 65_536)
                .put("maxClipBytes", 16_777_216)
                .put("maxTotalBytes", 67_108_864)
                .put("maxOwnerBytes", 33_554_432)
                .put("maxScheduledClips", 8)
                .put("recordingAudio", "raw")
                .put("limitations", JSONArray(listOf(
                    "core-pcm-playback-only", "no-runtime-sounds-movies-web-audio-or-beep",
                    "pause-restore-format-change-cancels-playback", "late-target-frame-rejected",
                    "clips-expire-after-ten-minutes",
                )))
        }

        if (method == "audioMix.begin") {
            ModuleAudioOperations.keys(request, setOf("session", "size", "sha256", "sampleRate", "channels"))
            val session = ref(request)
            val current = current(session)
            val size = number(request.get("size"), 2, 16_777_216L).toInt()
            val rate = number(request.get("sampleRate"), 8_000, 192_000).toInt()
            val channels = number(request.get("channels"), 1, 2).toInt()
            val hash = request.getString("sha256")
            // Size must hold whole s16le frames of channels * 2 bytes. For example, 6 bytes is
            // accepted in mono but rejected in stereo, whose frames are 4 bytes.
            require(Regex("[a-f0-9]{64}").matches(hash) && size % (channels * 2) == 0)
            val format = current.frame
            // The clip must match the session's current rate and channel count exactly, because no
            // conversion is done here.
            require(format?.pcm?.isNotEmpty() == true && format.sampleRate == rate && format.channels == channels) {
                "audio-mix-format-unavailable"
            }
            val id = UUID.randomUUID().toString()
            // Quotas count both committed and uncommitted clips: 16 in all, 8 per owner, 64 MiB in
            // all, 32 MiB per owner. An owner already holding 30 MiB cannot begin a 4 MiB clip,
            // since 34 MiB exceeds 32 MiB.
            return@withLock synchronized(guard) {
                live()
                val ownerClips = clips.values.count { it.owner == owner }
                val total = clips.values.sumOf { it.size.toLong() }
                val ownerBytes = clips.values.filter { it.owner == owner }.sumOf { it.size.toLong() }
                require(
                    clips.size < 16 &&
                        ownerClips < 8 &&
                        total + size <= 67_108_864L &&
                        ownerBytes + size <= 33_554_432L,
                ) { "audio-mix-quota" }
                // Only the entry is created here. The file appears with the first write.
                clips[id] = Clip(id, owner, lease, session, size, hash, rate, channels, File(root, "$id.pcm"))
                JSONObject().put("id", id).put("maxChunkBytes", 65_536)
            }
        }

        if (method in setOf("audioMix.write", "audioMix.commit", "audioMix.remove", "audioMix.play")) {
            val target = clip(request.getString("id"))
            return@withLock when (method) {
                "audioMix.write" -> {
                    ModuleAudioOperations.keys(request, setOf("id", "offset", "dataBase64"))
                    // 87_384 is the Base64 length of 65_536 bytes, which is ceil(65536 / 3) * 4.
                    require(target.bytes == null && request.getString("dataBase64").length <= 87_384)
                    val data = Base64.getDecoder().decode(request.getString("dataBase64"))
                    // Re-encoding must reproduce the exact input, so any text whose canonical
                    // encoding differs is rejected.
                    require(
                        data.size in 1..65_536 &&
                            Base64.getEncoder().encodeToString(data) == request.getString("dataBase64"),
                    )
                    // For example, with size 100000 and 65536 bytes received, the next chunk must
                    // use offset 65536 and can carry at most 34464 bytes.
                    val offset = number(request.get("offset"), 0L, target.size.toLong()).toInt()
                    require(offset == target.received && data.size <= target.size - target.received)
                    // Appending while holding guard, after live(), keeps a concurrent release from
                    // deleting the file and then having it recreated by this append.
                    withContext(Dispatchers.IO) {
                        synchronized(guard) {
                            live()
                            target.file.appendBytes(data)
                            target.received += data.size
                        }
                    }
                    JSONObject().put("received", target.received)
                }
                "audioMix.commit" -> {
                    ModuleAudioOperations.keys(request, setOf("id"))
                    current(target.session)
                    require(target.bytes == null && target.received == target.size) { "audio-mix-incomplete" }
                    // The whole file is read back, and both its length and its lowercase hex
                    // SHA-256 must match what begin declared.
                    val data = withContext(Dispatchers.IO) { target.file.readBytes() }
                    require(
                        data.size == target.size &&
                            MessageDigest.getInstance("SHA-256").digest(data)
                                .joinToString("") { "%02x".format(it) } == target.hash,
                    ) { "audio-mix-integrity" }
                    // After this step the samples live only in memory, and the file is removed.
                    synchronized(guard) {
                        live()
                        target.bytes = data
                        target.file.delete()
                    }
                    // frames is size / (channels * 2). For example, 192000 stereo bytes give 48000
                    // frames.
                    JSONObject().put("id", target.id).put("size", target.size).put("sampleRate", target.rate)
                        .put("channels", target.channels).put("frames", target.size / (target.channels * 2))
                }
                "audioMix.play" -> {
                    ModuleAudioOperations.keys(request, setOf("id", "session"), setOf("atFrame", "gain", "originalGain"))
                    val session = ref(request)
                    // A clip can only be played in the session it was uploaded for.
                    require(session == target.session)
                    current(session)
                    val transport = pcm ?: error("audio-mix-unavailable")
                    val clock = transport.mixClock(session) ?: error("audio-mix-unavailable")
                    val data = target.bytes ?: error("audio-mix-not-ready")
                    // An absent gain uses the fallback. The bound check also rejects NaN and
                    // infinities, because comparisons with NaN are false.
                    fun gain(name: String, fallback: Double): Double {
                        val value = request.opt(name) ?: fallback
                        require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE)
                        return value.toDouble()
                    }
                    // Without atFrame the target is the clock frame plus one. If the clock has no
                    // frame, the request fails.
                    val requestedFrame = request.opt("atFrame")
                        ?: ((clock.frame ?: error("audio-mix-clock-unavailable")) + 1).toLong()
                    val atFrame = number(requestedFrame, 0, 9_007_199_254_740_991L)
                    // Each play gets its own playback id, so one clip can be scheduled several
                    // times.
                    val id = UUID.randomUUID().toString()
                    synchronized(guard) {
                        live()
                        transport.mix.schedule(
                            owner, id, target.id, clock, atFrame, data, target.rate, target.channels,
                            gain("gain", 1.0), gain("originalGain", 1.0),
                        )
                    }
                    JSONObject().put("playbackId", id).put("atFrame", atFrame)
                }
                else -> {
                    // Removing a clip deletes its entry, its transport copy and any partial file
                    // together.
                    ModuleAudioOperations.keys(request, setOf("id"))
                    synchronized(guard) {
                        live()
                        clips.remove(target.id)
                        pcm?.mix?.removeClip(owner, target.id)
                        target.file.delete()
                    }
                    true
                }
            }
        }

        // status and stop both need a current session. An unknown method therefore fails session
        // parsing or stale-session before reaching the final check.
        val session = ref(request)
        current(session)
        if (method == "audioMix.status") {
            ModuleAudioOperations.keys(request, setOf("session"))
            val clock = pcm?.mixClock(session)
            // Only this owner's playbacks are reported.
            val playbacks = pcm?.mix?.status(owner).orEmpty()
            return@withLock JSONObject().put("frame", clock?.frame ?: JSONObject.NULL)
                .put("epoch", clock?.epoch ?: 0L).put("paused", clock?.paused ?: true)
                .put("playbacks", JSONArray(playbacks.map { playback ->
                    JSONObject().put("playbackId", playback.id).put("clipId", playback.clipId)
                        .put("atFrame", playback.startFrame).put("positionFrames", playback.positionFrames)
                        .put("totalFrames", playback.totalFrames).put("state", playback.state)
                }))
        }
        check(method == "audioMix.stop") { "unknown-audio-mix-operation" }
        ModuleAudioOperations.keys(request, setOf("session"), setOf("playbackId"))
        synchronized(guard) {
            live()
            // A missing or empty playbackId is passed to stop as null. Without a transport the
            // result is false.
            pcm?.mix?.stop(owner, request.optString("playbackId").ifEmpty { null }) ?: false
        }
    }

    /**
     * Releasing first and then storing a new identity makes any request still in flight for this
     * owner fail its live() check.
     */
    fun start(owner: String) {
        release(owner)
        synchronized(guard) { leases[owner] = Any() }
    }

    /**
     * Drops the owner's lease, its clip entries and files, and then all transport state for the
     * owner in a single call.
     */
    fun release(owner: String) {
        synchronized(guard) {
            leases.remove(owner)
            clips.values.filter { it.owner == owner }.forEach { clip ->
                clips.remove(clip.id)
                clip.file.delete()
            }
            pcm?.mix?.release(owner)
        }
    }

    fun foreground() = Unit

    /**
     * Releases transport state for every owner that still holds a clip, once per clip. Leases and
     * clip entries are kept.
     */
    fun background() = synchronized(guard) { clips.values.forEach { pcm?.mix?.release(it.owner) } }

    fun shutdown() {
        // The keys are copied under guard because release removes entries from leases, and each
        // release takes guard again on its own.
        synchronized(guard) { leases.keys.toList() }.forEach(::release)
    }
}
