/*
 * Brokers graphics requests from lease-holding owners against the active game session: runtime
 * shaders, a per-session resolution scale, and textures uploaded as checked PNG chunks. An owner
 * first gets a lease object from start. Every request compares that lease by identity, so release
 * or a fresh start revokes everything the old lease began. Requests run one at a time under the
 * gate mutex, which also covers the texture, shader owner, scale and revision state. The guard
 * monitor protects leases, uploads and cleanup jobs, which the timer and release touch outside the
 * gate. A texture upload goes beginTexture, then writeTexture chunks in order, then commitTexture.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTexture
import com.pelririo.nelkano.domain.GameShader
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.absoluteValue

/**
 * The directory holds upload chunk files. Graphics changes are applied through sessions, and
 * platform supplies shader validation and PNG decoding.
 */
internal class SessionGraphicsOperations(
    directory: File,
    private val sessions: SessionOwner,
    private val platform: SessionGraphicsPlatform,
) {
    /**
     * Records who set a graphics resource and under which lease, so release can undo only what
     * that lease created. For the scale record, width holds the scale and height is 0; for the
     * shader record both are 0.
     */
    data class Owned(
        val owner: String,
        val lease: Any,
        val session: SessionReference,
        val id: String,
        val width: Int,
        val height: Int,
    )

    /**
     * State of one open upload. Chunks arrive base64 encoded, at most 87_384 characters, which is
     * 65_536 bytes as 21_846 groups of four. Each chunk must start at offset received. For size
     * 100_000, chunks of 65_536 and 34_464 bytes at offsets 0 and 65_536 complete it. Each write
     * refreshes touched.
     */
    data class Upload(
        val id: String,
        val owner: String,
        val lease: Any,
        val session: SessionReference,
        val textureId: String,
        val width: Int,
        val height: Int,
        val size: Int,
        val hash: String,
        val file: File,
        var received: Int = 0,
        var touched: Long = System.currentTimeMillis(),
    )

    /**
     * Created if absent. Construction fails with IllegalStateException when the path is neither a
     * directory nor creatable.
     */
    private val root = directory.canonicalFile.also { check(it.isDirectory || it.mkdirs()) }
    private val guard = Any()
    /**
     * Current lease per owner. It is compared by identity, so the new Any() from start makes every
     * record tied to the previous one stale.
     */
    private val leases = linkedMapOf<String, Any>()
    private val uploads = linkedMapOf<String, Upload>()
    /**
     * Textures committed through this class, one record per session and texture id. They are read
     * and changed only while gate is held.
     */
    private val textures = mutableListOf<Owned>()
    private var shaderOwner: Owned? = null
    private var scale: Owned? = null
    /**
     * Shared by all owners and sessions, raised on each shader set and returned to the caller.
     */
    private var revision = 0L
    private val gate = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Release cleanups still running, kept so shutdown can collect them.
     */
    private val cleanupJobs = linkedSetOf<Job>()
    /**
     * Every 30 seconds, drops uploads not written for 600_000 ms (ten minutes) and deletes their
     * files. filter copies the matches first, so removing from the map inside forEach is allowed.
     */
    private val expiry = scope.launch {
        while (isActive) {
            delay(30_000)
            synchronized(guard) {
                uploads.values.filter { System.currentTimeMillis() - it.touched >= 600_000L }
                    .forEach { uploads.remove(it.id); it.file.delete() }
            }
        }
    }

    /**
     * The pattern fits the 36-character lowercase UUID names that beginTexture gives upload files,
     * so other files in the directory are kept.
     */
    init {
        // Upload files left over from an earlier instance are discarded.
        root.listFiles()?.filter { it.name.matches(Regex("[a-f0-9-]{36}[.]png")) }?.forEach(File::delete)
    }

    fun start(owner: String) {
        // Releasing first queues cleanup of what an earlier lease of the same owner created,
        // before the new lease object takes its place.
        release(owner)
        synchronized(guard) { leases[owner] = Any() }
    }

    fun release(owner: String) {
        val old = synchronized(guard) {
            val removed = leases.remove(owner)
            // Open uploads of the owner are dropped at once, with their files, whatever lease they
            // were started under.
            uploads.values.filter { it.owner == owner }.forEach { it.file.delete(); uploads.remove(it.id) }
            removed
        }
        // Cleanup runs on a coroutine because it must wait for the gate, which an in-flight call
        // may hold. It matches on the old lease object, so anything made under a lease granted
        // afterwards by start is kept; a null old matches nothing.
        val job = scope.launch {
            gate.withLock {
                shaderOwner?.takeIf { it.owner == owner && it.lease === old }?.let { sessions.releaseGraphicsShaders(owner); shaderOwner = null }
                val stale = textures.filter { it.owner == owner && it.lease === old }
                // runCatching keeps one failing clear from stopping the rest of the cleanup.
                stale.forEach { runCatching { sessions.graphics(it.session) { clearOwnedTexture(it) } } }
                textures.removeAll(stale.toSet())
                scale?.takeIf { it.owner == owner && it.lease === old }?.let { runCatching { sessions.graphics(it.session) { resetResolutionScale() } }; scale = null }
            }
        }
        // The job is added before invokeOnCompletion is set. A job that has already finished runs
        // the handler at once, so it is still removed from the set.
        synchronized(guard) { cleanupJobs += job }
        job.invokeOnCompletion { synchronized(guard) { cleanupJobs -= job } }
    }

    fun shutdown() {
        // Lease keys are copied under guard first because release removes from leases. The cleanup
        // jobs are snapshotted only after every release has queued its own.
        synchronized(guard) { leases.keys.toList() }.forEach(::release)
        val pending = synchronized(guard) { cleanupJobs.toList() }
        scope.launch { shutdownJobs(pending, scope) }
    }

    private fun live(owner: String, lease: Any, granted: () -> Boolean) {
        // Checks the host grant and that the stored lease is still this exact object. call repeats
        // this after slow steps, so a release made meanwhile stops the request before it changes
        // anything further.
        if (!granted() || synchronized(guard) { leases[owner] } !== lease) throw IllegalStateException("module-revoked")
    }

    private fun integer(value: Any, min: Long, max: Long): Long {
        // Accepts whole-valued numbers only. 3.0 passes as 3, but 2.5 fails because toLong gives 2
        // and 2.0 differs from 2.5. NaN and infinities fail the finite test.
        require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toLong().toDouble() && value.toLong() in min..max)
        return value.toLong()
    }

    private fun keys(json: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) {
        val actual = json.keys().asSequence().toSet()
        // Every required key must be present, and no key outside required and optional may appear.
        require(actual.containsAll(required) && actual.all { it in required || it in optional }) { "invalid-graphics-arguments" }
    }

    private fun session(json: JSONObject): SessionReference {
        val value = json.getJSONObject("session")
        keys(value, setOf("id", "generation"))
        // The generation is capped at 2^53 - 1, up to which a double holds every integer exactly.
        return SessionReference(value.getString("id"), integer(value.get("generation"), 0L, (1L shl 53) - 1))
    }

    /**
     * Fails with session-unavailable when no session is active, and with stale-session when the
     * active one differs from ref.
     */
    private fun current(ref: SessionReference) = (sessions.state.value as? SessionState.Active ?: error("session-unavailable")).also { check(it.session == ref) { "stale-session" } }

    /**
     * Requires exactly 64 lowercase hex digits, the same form as the SHA-256 text that
     * commitTexture computes. Used for texture ids and hashes.
     */
    private fun id(value: String): String = value.also { require(it.matches(Regex("[a-f0-9]{64}"))) { "invalid-texture-id" } }

    private fun descriptor(texture: CoreTexture) = JSONObject().put("textureId", texture.textureId).put("width", texture.width).put("height", texture.height)

    /**
     * Holds gate for the whole request. The lease is read once, and the later checks compare
     * against this object.
     */
    suspend fun call(owner: String, method: String, args: JSONArray, caps: Set<String>, granted: () -> Boolean): JSONObject = gate.withLock {
        val lease = synchronized(guard) { leases[owner] } ?: throw IllegalStateException("module-revoked")
        live(owner, lease, granted)
        require(args.length() == 1 && args[0] is JSONObject) { "invalid-graphics-arguments" }
        val json = args.getJSONObject(0)
        // Maps each method to the capability it needs. capabilities needs none, and any other name
        // is checked against graphics.textures before the when below rejects it.
        val capability = when (method) { "graphics.shader", "graphics.removeShader" -> "graphics.shaders"; "graphics.textureIds", "graphics.textures", "graphics.removeTexture", "graphics.beginTexture", "graphics.writeTexture", "graphics.commitTexture" -> "graphics.textures"; "graphics.options" -> "graphics.options"; "graphics.capabilities" -> null; else -> "graphics.textures" }
        // capabilities passes with any one of the three graphics capabilities.
        require(if (capability == null) caps.any { it == "graphics.shaders" || it == "graphics.options" || it == "graphics.textures" } else capability in caps) { "permission-denied" }
        synchronized(guard) {
            // The same expiry as the timer, run here so an expired upload never counts against the
            // upload limits or receives data.
            uploads.values.filter { System.currentTimeMillis() - it.touched >= 600_000L }.forEach { uploads.remove(it.id); it.file.delete() }
        }
        // graphics.options allows a scale only when no other owner holds the scale on this session
        // and the session lists the value. The lease must still be live just before applying, and
        // the caller then becomes the scale owner.
        when (method) {
            "graphics.capabilities" -> { keys(json, setOf("session")); val ref = session(json); val active = current(ref); val value = sessions.graphics(ref) { queryCapabilities() }
                // Runtime shaders need platform support and no presentation surface on the active
                // frame; graphics.shader enforces the same test.
                val canRuntimeShader = platform.shaders && active.frame?.surface == null
                // Each feature is reported only when the caller also holds its capability.
                JSONObject().put("shaders", canRuntimeShader && "graphics.shaders" in caps).put("shaderLanguage", "sksl").put("shaderInput", "content").put("shaderResolution", "resolution").put("textures", value.textures && "graphics.textures" in caps).put("resolutionScales", JSONArray(if ("graphics.options" in caps) value.resolutionScales else emptyList())).put("maxShaderBytes", 16_384).put("maxTextureBytes", 16_777_216).put("maxChunkBytes", 65_536).put("maxTextures", 64).put("scope", "session").put("limitations", JSONArray(value.limitations + listOf("Shaders affect the displayed game image only; captures retain core pixels.", "One shader and one resolution owner per session.") + if (!canRuntimeShader) listOf("GPU postprocessing requires a CPU-frame presentation and Android API 33+ or Desktop Skia.") else emptyList()))
            }
            "graphics.options" -> { keys(json, setOf("session", "resolutionScale")); val ref = session(json); current(ref); val value = integer(json.get("resolutionScale"), 1L, 4L).toInt(); val transferred = scale; check(transferred == null || transferred.session != ref || transferred.owner == owner) { "graphics-options-in-use" }; val capabilities = sessions.graphics(ref) { fetchCapabilities() }; require(value in capabilities.resolutionScales) { "graphics-options-unavailable" }; live(owner, lease, granted); sessions.graphics(ref) { applyResolutionScale(value) }; scale = Owned(owner, lease, ref, "scale", value, 0); JSONObject().put("resolutionScale", value) }
            "graphics.shader" -> { keys(json, setOf("session", "id", "source"), setOf("uniforms")); val ref = session(json); val active = current(ref); check(platform.shaders && active.frame?.surface == null) { "graphics-shaders-unavailable" }
                // Source must be 1 to 16_384 UTF-8 bytes and contain no for, while or do word.
                // With the \b bounds, format passes, but a comment containing the word for is
                // rejected.
                val shaderId = json.getString("id"); require(shaderId.matches(Regex("[A-Za-z0-9_.-]{1,64}"))); val source = json.getString("source"); require(source.toByteArray().size in 1..16_384); require(!Regex("\\b(for|while|do)\\b").containsMatchIn(source)) { "graphics-shader-loops-unavailable" }
                val values = json.optJSONObject("uniforms") ?: JSONObject(); require(values.length() <= 16); val uniforms = linkedMapOf<String, Float>()
                // Uniform names are identifiers of up to 32 characters. content and resolution are
                // reserved, matching the input and resolution names that capabilities reports. At
                // most 16 values are allowed, each finite with magnitude up to 1_000_000, stored
                // as Float.
                values.keys().asSequence().forEach { key -> require(key.matches(Regex("[A-Za-z_][A-Za-z0-9_]{0,31}")) && key !in setOf("content", "resolution")); val number = values.get(key); require(number is Number && number.toDouble().isFinite() && number.toDouble().absoluteValue <= 1_000_000.0); uniforms[key] = number.toFloat() }
                // The lease is checked before the shader is installed and again after. The
                // revision rises before install, so each set gets a new number.
                platform.validateShader(source, uniforms); live(owner, lease, granted); revision += 1; sessions.shader(ref, GameShader(owner, shaderId, source, uniforms, revision), owner, shaderId); shaderOwner = Owned(owner, lease, ref, shaderId, 0, 0); live(owner, lease, granted); JSONObject().put("id", shaderId).put("revision", revision) }
            "graphics.removeShader" -> { keys(json, setOf("session", "id")); val ref = session(json); val id = json.getString("id"); val removed = current(ref).graphicsShaders.any { it.owner == owner && it.id == id }; sessions.shader(ref, null, owner, id); shaderOwner?.takeIf { it.id == id && it.owner == owner }?.let { shaderOwner = null }; JSONObject().put("removed", removed) }
            "graphics.beginTexture" -> { keys(json, setOf("session", "textureId", "width", "height", "size", "sha256")); val ref = session(json); current(ref); val value = sessions.graphics(ref) { fetchCoreCapabilities() }; check(value.textures) { "graphics-textures-unavailable" }
                // Each side must be 1..2048 pixels and the declared size 1..16_777_216 bytes, the
                // maxTextureBytes that capabilities reports.
                val textureId = id(json.getString("textureId")); val width = integer(json.get("width"), 1L, 2048L).toInt(); val height = integer(json.get("height"), 1L, 2048L).toInt(); val size = integer(json.get("size"), 1L, 16_777_216L).toInt(); val hash = id(json.getString("sha256"))
                // A texture id on a session belongs to one owner. An owner may hold 64 per
                // session, but reusing an id it already holds passes at the limit, since it
                // replaces rather than adds.
                check(textures.none { it.session == ref && it.id == textureId && it.owner != owner }) { "graphics-texture-in-use" }; check(textures.count { it.owner == owner && it.session == ref } < 64 || textures.any { it.owner == owner && it.session == ref && it.id == textureId }) { "graphics-texture-limit" }
                // The lease check and the insert share one guard block, so a release cannot slip
                // between them. Limits are fewer than 2 open uploads per owner and 8 overall.
                val uploadId = UUID.randomUUID().toString(); synchronized(guard) { live(owner, lease, granted); check(uploads.values.count { it.owner == owner } < 2 && uploads.size < 8) { "graphics-upload-limit" }; uploads[uploadId] = Upload(uploadId, owner, lease, ref, textureId, width, height, size, hash, File(root, "$uploadId.png")) }; JSONObject().put("id", uploadId)
            }
            "graphics.writeTexture" -> { keys(json, setOf("id", "offset", "dataBase64")); val upload = synchronized(guard) { uploads[json.getString("id")]?.takeIf { it.owner == owner && it.lease === lease } } ?: throw IllegalStateException("graphics-upload-unavailable"); current(upload.session); val encoded = json.getString("dataBase64"); require(encoded.length <= 87_384); val data = Base64.getDecoder().decode(encoded); require(data.size in 1..65_536); val offset = integer(json.get("offset"), 0L, upload.size.toLong()).toInt(); require(offset == upload.received && data.size <= upload.size - upload.received); synchronized(guard) { live(owner, lease, granted); upload.file.appendBytes(data); upload.received += data.size; upload.touched = System.currentTimeMillis() }; live(owner, lease, granted); JSONObject().put("received", upload.received) }
            "graphics.commitTexture" -> { keys(json, setOf("id")); val upload = synchronized(guard) { uploads[json.getString("id")]?.takeIf { it.owner == owner && it.lease === lease } } ?: throw IllegalStateException("graphics-upload-unavailable"); current(upload.session); require(upload.received == upload.size) { "graphics-upload-incomplete" }; val bytes = upload.file.readBytes(); val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }; if (actual != upload.hash) throw IllegalStateException("graphics-integrity"); val screen = platform.decodePng(bytes); require(screen.width == upload.width && screen.height == upload.height && screen.argb.size == screen.width * screen.height)
                // The in-use check repeats because another owner may have committed the same id
                // since beginTexture. Older records for this session and id, the caller's own
                // included, give way to the new one.
                check(textures.none { it.session == upload.session && it.id == upload.textureId && it.owner != owner }) { "graphics-texture-in-use" }; live(owner, lease, granted); sessions.graphics(upload.session) { replaceWithImage(upload, screen) }; textures.removeAll { it.session == upload.session && it.id == upload.textureId }; textures += Owned(owner, lease, upload.session, upload.textureId, screen.width, screen.height); synchronized(guard) { uploads.remove(upload.id) }; upload.file.delete(); descriptor(CoreTexture(upload.textureId, screen.width, screen.height)) }
            "graphics.textureIds" -> { keys(json, setOf("session"), setOf("offset", "limit")); val ref = session(json); current(ref); val all = sessions.graphics(ref) { listTextureIds() }; val offset = integer(json.opt("offset") ?: 0, 0L, all.size.toLong()).toInt(); val limit = integer(json.opt("limit") ?: 64, 1L, 256L).toInt(); JSONObject().put("items", JSONArray(all.drop(offset).take(limit).map { descriptor(it) })).put("total", all.size).put("offset", offset) }
            "graphics.textures" -> { keys(json, setOf("session")); val ref = session(json); current(ref); val owned = textures.filter { it.owner == owner && it.lease === lease && it.session == ref }; JSONObject().put("items", JSONArray(owned.map { descriptor(CoreTexture(it.id, it.width, it.height)) })).put("total", owned.size) }
            "graphics.removeTexture" -> { keys(json, setOf("session", "textureId")); val ref = session(json); current(ref); val id = id(json.getString("textureId")); val value = textures.firstOrNull { it.owner == owner && it.lease === lease && it.session == ref && it.id == id }; if (value != null) { sessions.graphics(ref) { clearTexture(id) }; textures.remove(value) }; JSONObject().put("removed", value != null) }
            else -> throw IllegalStateException("unknown-graphics-operation")
        }
    }
}
