/*
 * Gives modules (owners) leased access to a single camera capture at a time, answering JSON calls
 * routed through call. An owner first gets a lease from start. Each capture Handle and each port
 * binding in bound records the lease object it was made under, and live compares that object by
 * identity, so release, background or shutdown make older handles stale at once. The platform
 * pushes frames into onFrame, which keeps only the newest one. read exposes that frame as metadata
 * plus base64 chunks, and deliver decodes it onto a session port. The guard monitor protects the
 * shared collections and handle fields, while deliveryGate keeps deliveries and port blanking from
 * interleaving.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CameraCapture
import com.pelririo.nelkano.domain.CameraCaptureRequest
import com.pelririo.nelkano.domain.CameraCapturedFrame
import com.pelririo.nelkano.domain.CameraPlatform
import com.pelririo.nelkano.domain.CoreCameraCapabilities
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class ModuleCameraOperations(
    private val sessions: SessionOwner,
    private val platform: CameraPlatform,
    private val scope: CoroutineScope
) {
    /**
     * Records that an owner, under a given lease, put frames on a session's port, so that the port
     * can be blanked when the owner lets go.
     */
    private data class Bound(val owner: String, val lease: Any, val session: SessionReference, val port: String)
    /**
     * One started capture; its mutable fields are touched only while holding guard, and granted is
     * re-evaluated on every live test.
     */
    private class Handle(
        val id: String,
        val owner: String,
        val lease: Any,
        val request: CameraCaptureRequest,
        val granted: () -> Boolean
    ) {
        var device: CameraCapture? = null
        var latest: Snapshot? = null
        var sequence = 0L
        /**
         * Frames handed out by status reads, keyed by snapshot id and kept in insertion order so
         * the oldest is evicted first.
         */
        val snapshots = linkedMapOf<String, Snapshot>()
    }
    private data class Snapshot(val id: String, val sequence: Long, val image: CameraCapturedFrame)
    private val guard = Any()
    /**
     * Held across a whole deliver and around each blanking in clear, so a blank cannot land
     * between a delivery's checks and its write.
     */
    private val deliveryGate = Mutex()
    /**
     * Each owner maps to a fresh token object; anything carrying an older token fails the identity
     * test in live.
     */
    private val leases = mutableMapOf<String, Any>()
    private val handles = mutableMapOf<String, Handle>()
    private val bound = mutableListOf<Bound>()
    private var foreground = true
    private var closed = false

    fun start(owner: String) {
        // Restarting an owner first drops whatever it held under its previous lease.
        release(owner)
        synchronized(guard) {
            check(!closed)
            leases[owner] = Any()
        }
    }

    fun release(owner: String) {
        val released: List<Handle>
        val removed: List<Bound>
        synchronized(guard) {
            val lease = leases.remove(owner)
            // If the owner held no lease, lease is null and nothing can match, because every
            // handle and binding carries a non-null lease; platform.cancel still runs.
            released = handles.values.filter { it.owner == owner && it.lease === lease }.onEach {
                handles.remove(it.id)
                it.latest = null
                it.snapshots.clear()
            }
            removed = bound.filter { it.owner == owner && it.lease === lease }
            bound.removeAll(removed.toSet())
        }
        platform.cancel(owner)
        // Devices are closed outside guard, and one failing close does not stop the rest.
        released.forEach { runCatching { it.device?.close() } }
        clear(removed)
    }

    // Blanks each released port, unless it has been bound again in the meantime.
    private fun clear(values: List<Bound>) {
        values.forEach { value ->
            scope.launch {
                deliveryGate.withLock {
                    val owned = synchronized(guard) {
                        // Any binding for the same session and port, by any owner, means a
                        // delivery happened there since, so the port is left as it is.
                        bound.none { it.session == value.session && it.port == value.port }
                    }
                    if (owned) runCatching { sessions.camera(value.session) { it.deliver(value.port, null) } }
                }
            }
        }
    }

    fun background() {
        // Clearing foreground makes live fail for every handle; all owners' handles and bindings
        // are dropped, and every bound port is blanked.
        val released = synchronized(guard) { foreground = false; handles.values.toList().also { handles.clear(); it.forEach { h -> h.latest = null; h.snapshots.clear() } } }
        platform.cancelAll()
        released.forEach { runCatching { it.device?.close() } }
        clear(synchronized(guard) { bound.toList().also { bound.clear() } })
    }

    /**
     * Only lets live succeed again; handles dropped by background are not restored, so capture
     * must be started anew.
     */
    fun foreground() = synchronized(guard) { if (!closed) foreground = true }
    fun shutdown() { background(); synchronized(guard) { closed = true; leases.clear() } }

    /**
     * granted runs first and outside guard; JVM monitors are reentrant, so callers already holding
     * guard may call this. The identity test on handles[h.id] makes a stopped or replaced handle
     * stale.
     */
    private fun live(h: Handle) = h.granted() && scope.isActive && synchronized(guard) {
        foreground && !closed && leases[h.owner] === h.lease && handles[h.id] === h
    }

    /**
     * Another owner's id gets the same error as an unknown one.
     */
    private fun handle(owner: String, id: String) = synchronized(guard) { handles[id] }?.takeIf { it.owner == owner }
        ?: error("camera-handle-unavailable")

    private fun session(v: JSONObject): SessionReference {
        val o = v.getJSONObject("session")
        ModuleAudioOperations.keys(o, setOf("id", "generation"))
        return SessionReference(o.getString("id"), ModuleAudioOperations.integer(o.get("generation"), 0, 9_007_199_254_740_991))
    }

    suspend fun call(owner: String, method: String, args: JSONArray, caps: Set<String>, granted: () -> Boolean): Any {
        // Checks run capability, lease, then grant; list and capabilities need no handle, start
        // creates one, and the rest need a live handle owned by the caller.
        require("media.camera" in caps) { "permission-denied" }
        val lease = synchronized(guard) { leases[owner] } ?: error("module-revoked")
        check(granted()) { "module-revoked" }
        if (method == "camera.capabilities") return capabilities(args)
        if (method == "camera.list") {
            require(args.length() == 0)
            return JSONArray(platform.list().map { JSONObject().put("id", it.id).put("label", it.label).put("facing", it.facing) })
        }
        require(args.length() == 1 && args[0] is JSONObject)
        val arg = args.getJSONObject(0)
        if (method == "camera.start") return start(owner, lease, arg, granted)
        val h = handle(owner, arg.getString("id"))
        check(live(h)) { "module-revoked" }
        return when (method) {
            "camera.stop" -> stop(owner, lease, arg, h)
            "camera.read" -> read(arg, h)
            "camera.deliver" -> deliver(owner, lease, caps, arg, h)
            else -> error("unknown-camera-operation")
        }
    }

    private suspend fun start(owner: String, lease: Any, o: JSONObject, granted: () -> Boolean): JSONObject {
        ModuleAudioOperations.keys(o, setOf("cameraId"), setOf("width", "height", "fps", "format"))
        // Omitted fields default to 640x480 at 5 fps in jpeg; width is capped at 1280, height at
        // 720 and fps at 15.
        val request = CameraCaptureRequest(
            o.getString("cameraId"),
            ModuleAudioOperations.integer(o.opt("width") ?: 640, 1, 1_280).toInt(),
            ModuleAudioOperations.integer(o.opt("height") ?: 480, 1, 720).toInt(),
            ModuleAudioOperations.integer(o.opt("fps") ?: 5, 1, 15).toInt(),
            o.optString("format", "jpeg")
        )
        require(request.format in setOf("jpeg", "png"))
        val h = synchronized(guard) {
            if (!foreground || closed || leases[owner] !== lease) error("module-revoked")
            // Only one capture may exist at a time, across all owners.
            if (handles.isNotEmpty()) error("camera-busy")
            // The handle is registered before the device starts, so frames arriving during
            // platform.start already pass the handles check in live.
            Handle(UUID.randomUUID().toString(), owner, lease, request, granted).also { handles[it.id] = it }
        }
        var device: CameraCapture? = null
        try {
            device = withContext(Dispatchers.IO) { platform.start(owner, request) { onFrame(h, it) } }
            synchronized(guard) {
                // The IO suspension may have let release, stop or background run, so liveness is
                // checked again before the device is attached.
                if (!live(h)) error("module-revoked")
                h.device = device
            }
            return JSONObject().put("id", h.id).put("state", "capturing").put("cameraId", request.cameraId)
        } catch (failure: Throwable) {
            // Any failure, including the revocation just above, unregisters the handle and closes
            // any device already opened, then rethrows.
            synchronized(guard) { handles.remove(h.id) }
            runCatching { device?.close() }
            throw failure
        }
    }

    private fun onFrame(handle: Handle, frame: CameraCapturedFrame) {
        // Frames outside the advertised limits are dropped silently, as are frames for a handle
        // that is no longer live.
        if (frame.width !in 1..1_280 || frame.height !in 1..720 ||
            frame.bytes.size !in 1..4_194_304 ||
            frame.mimeType !in setOf("image/jpeg", "image/png")
        ) return
        synchronized(guard) {
            if (!live(handle)) return
            // sequence counts accepted frames per handle from 0; a newer frame replaces latest
            // whether or not the previous one was read.
            val snapshot = Snapshot(UUID.randomUUID().toString(), handle.sequence++, frame)
            handle.latest = snapshot
        }
    }

    private fun stop(owner: String, lease: Any, o: JSONObject, h: Handle): Boolean {
        ModuleAudioOperations.keys(o, setOf("id"))
        val removed = synchronized(guard) {
            handles.remove(h.id); h.latest = null; h.snapshots.clear()
            // Stopping also unbinds every port the owner bound under this lease, and clear then
            // blanks those ports.
            bound.filter { it.owner == owner && it.lease === lease }.also { bound.removeAll(it.toSet()) }
        }
        h.device?.close(); platform.cancel(owner); clear(removed); return true
    }

    private fun read(o: JSONObject, h: Handle): JSONObject {
        // Without frameId this is a status read; with it, a chunk read of a frame pinned by an
        // earlier status read.
        if (!o.has("frameId")) {
            ModuleAudioOperations.keys(o, setOf("id"))
            return synchronized(guard) {
                check(live(h)) { "module-revoked" }
                val error = h.device?.failure
                // Once the device reports a failure, the newest and pinned frames are dropped and
                // the state becomes failed.
                if (error != null) { h.latest = null; h.snapshots.clear() }
                val frame = h.latest
                if (frame != null) {
                    // Only the two most recently read frames stay available for chunked reads.
                    h.snapshots[frame.id] = frame
                    // Re-reading a pinned id does not move it in the map. Example: reading frames
                    // A, B, then C evicts A, so later chunk reads of A fail.
                    while (h.snapshots.size > 2) h.snapshots.remove(h.snapshots.keys.first())
                }
                JSONObject().put("id", h.id).put("state", if (error == null) "capturing" else "failed")
                    .put("frame", frame?.view() ?: JSONObject.NULL)
                    .apply { error?.let { put("error", it) } }
            }
        }
        ModuleAudioOperations.keys(o, setOf("id", "frameId", "offset", "length"))
        if (h.device?.failure != null) error("camera-capture-failed")
        val frame = synchronized(guard) { h.snapshots[o.getString("frameId")] } ?: error("camera-frame-unavailable")
        val size = frame.image.bytes.size
        val offset = ModuleAudioOperations.integer(o.get("offset"), 0, size.toLong()).toInt()
        val count = ModuleAudioOperations.integer(o.get("length"), 1, 65_536).toInt()
        // Example: for a 100000-byte frame at offset 65536, length 65536 is rejected because only
        // 34464 bytes remain, while length 34464 is accepted.
        require(count <= size - offset)
        val result = JSONObject().put("offset", offset).put("size", size).put("dataBase64",
            Base64.getEncoder().encodeToString(frame.image.bytes.copyOfRange(offset, offset + count)))
        // Liveness is checked after encoding, so bytes from a handle revoked in the meantime are
        // not returned.
        check(live(h)) { "module-revoked" }
        return result
    }

    private suspend fun deliver(owner: String, lease: Any, caps: Set<String>, o: JSONObject, h: Handle): JSONObject =
        deliveryGate.withLock {
            require("emulation.input" in caps) { "permission-denied" }
            ModuleAudioOperations.keys(o, setOf("id", "session", "port"))
            if (h.device?.failure != null) error("camera-capture-failed")
            val ref = session(o); val port = o.getString("port")
            val latest = synchronized(guard) { h.latest } ?: error("camera-frame-unavailable")
            // The gate stays held while decoding, so no clear can blank a port until this delivery
            // finishes.
            val screen: VideoScreen = withContext(Dispatchers.IO) { platform.decode(latest.image) }
            synchronized(guard) {
                check(live(h)) { "module-revoked" }
                // A binding by a different owner on the same session and port blocks delivery; the
                // caller's own earlier binding does not.
                check(bound.none { it.session == ref && it.port == port && it.owner != owner }) { "camera-port-in-use" }
            }
            sessions.camera(ref) { runtime ->
                check(live(h)) { "module-revoked" }
                require(runtime.capabilities().ports.contains(port)) { "camera-peripheral-unavailable" }
                runtime.deliver(port, screen)
            }
            synchronized(guard) {
                // If revoked during delivery, the frame just written is blanked: the launched
                // clear waits for the gate this call holds, then finds no binding and delivers
                // null.
                if (!live(h)) { clear(listOf(Bound(owner, lease, ref, port))); error("module-revoked") }
                // Replaces the owner's earlier binding for this port, so the binding carries the
                // current lease.
                bound.removeAll { it.owner == owner && it.session == ref && it.port == port }
                bound += Bound(owner, lease, ref, port)
            }
            JSONObject().put("delivered", true).put("sequence", latest.sequence).put("port", port)
        }

    private suspend fun capabilities(args: JSONArray): JSONObject {
        require(args.length() in 0..1)
        val o = if (args.length() == 0) JSONObject() else args.getJSONObject(0)
        ModuleAudioOperations.keys(o, emptySet(), setOf("session"))
        val camera = platform.capabilities()
        val core = if (!o.has("session")) CoreCameraCapabilities() else
            sessions.camera(session(o)) { it.capabilities() }
        // These limits are the constants enforced in start, onFrame and read; backgroundCapture is
        // false because background ends all capture.
        return JSONObject().put("capture", camera.supported).put("permission", camera.permission)
            .put("formats", JSONArray(if (camera.supported) listOf("jpeg", "png") else emptyList<String>()))
            .put("maxWidth", 1_280).put("maxHeight", 720)
            .put("maxFps", 15).put("maxFrameBytes", 4_194_304)
            .put("maxChunkBytes", 65_536).put("backgroundCapture", false)
            .put("peripheralPorts", JSONArray(core.ports)).put("peripheralMaxWidth", core.maxWidth)
            .put("peripheralMaxHeight", core.maxHeight).put("limitations", JSONArray(core.limitations))
    }

    /**
     * Carries metadata only; the bytes are fetched through chunked reads using this id.
     */
    private fun Snapshot.view() = JSONObject().put("id", id).put("width", image.width).put("height", image.height)
        .put("size", image.bytes.size).put("mimeType", image.mimeType).put("sequence", sequence)
        .put("timestampNanos", image.timestampNanos)
}
