/*
 * Serves the timeline calls that modules make with one JSON object argument against the active
 * emulation session, after checking the `emulation.timeline` capability and the caller's lease.
 * `start` must run before `call`: it installs a Lease, and each call captures that Lease so later
 * liveness checks fail once `release` or another `start` replaces it. Archive bytes move through
 * Handles: `timeline.importRecording` reserves a zeroed buffer that `timeline.write` fills in
 * order, and `timeline.export` reserves a filled buffer that `timeline.read` serves in slices.
 * Every other method resolves the session reference, capabilities and ROM hash, then runs inside
 * `sessions.timeline` under the key "$owner/timeline/$token". `leases` and `handles` are shared
 * under `guard`, and `gate` lets only one `call` run at a time.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineRecordedFrame
import com.pelririo.nelkano.domain.TimelineRecording
import com.pelririo.nelkano.domain.TimelineStatus
import com.pelririo.nelkano.domain.TimelineTouch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.abs

/** User-owned rewind/run-ahead/replay controller.  Archives are bounded private data: no executable
 * code, host paths or external effects cross this boundary.  Public calls also require
 * `emulation.timeline`; owner-local chunk handles expire with their module connection and after ten
 * idle minutes. */
class SessionTimelineOperations(
    internal val sessions: SessionOwner,
    private val digest: suspend (GameDescriptor) -> String,
) {
    /**
     * Leases are compared by identity, so a new Lease from `start` invalidates handles and
     * in-flight checks held under the old one, even for the same owner. The random token makes the
     * timeline key differ per lease.
     */
    class Lease(val token: String = UUID.randomUUID().toString())

    /**
     * Monitor for `leases` and `handles`. It is needed alongside `gate` because `start`,
     * `release`, `shutdown` and the expiry loop run outside `gate`.
     */
    internal val guard = Any()
    private val leases = mutableMapOf<String, Lease>()
    /**
     * Held for the whole body of `call`, so calls from all owners run one at a time.
     */
    private val gate = Mutex()
    /**
     * `received` counts the bytes written so far. Export handles start with `received` equal to
     * the full size. `touched` is refreshed by `find` and drives idle expiry.
     */
    internal data class Handle(val id: String, val owner: String, val lease: Lease, val session: SessionReference, val bytes: ByteArray, val hash: String, val importing: Boolean, var received: Int = 0, var touched: Long = System.currentTimeMillis())

    internal val handles = mutableMapOf<String, Handle>()
    /**
     * Validated ROM hash keyed by session reference (id and generation). It is reused only while
     * the reference matches, and it is cleared when `setEnabled` succeeds.
     */
    private var cachedRom: Pair<SessionReference, String>? = null
    /**
     * SupervisorJob keeps a failing launched job, such as a throwing `releaseTimeline`, from
     * cancelling the expiry loop.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The loop checks every 30 s and drops handles idle for at least 600,000 ms, so a handle
     * actually goes 10 to 10.5 minutes after its last touch. `filter` builds a list first, so
     * removing entries does not disturb the iteration.
     */
    private val expiry = scope.launch { while (isActive) { delay(30_000); synchronized(guard) { handles.values.filter { System.currentTimeMillis() - it.touched >= 600_000 }.forEach { handles.remove(it.id) } } } }

    /**
     * Releasing first drops the old lease and its handles before a fresh Lease is installed.
     */
    fun start(owner: String) { release(owner); synchronized(guard) { leases[owner] = Lease() } }
    fun release(owner: String) {
        // Removes the lease and every handle of that owner in one locked step. An owner without a
        // lease returns early, so a second release launches nothing.
        val lease = synchronized(guard) { leases.remove(owner).also { handles.values.filter { h -> h.owner == owner }.forEach { h -> handles.remove(h.id) } } } ?: return
        // Runs asynchronously so `release` never suspends. The key matches the one `call` passes
        // to `sessions.timeline`.
        scope.launch { sessions.releaseTimeline("$owner/timeline/${lease.token}") }
    }
    /**
     * `release` removes entries from `leases`, so the map is snapshotted first, and that
     * pre-release snapshot is what `shutdownTimelines` receives.
     */
    fun shutdown() { val owners = synchronized(guard) { leases.toMap() }; owners.keys.forEach(::release); scope.launch { shutdownTimelines(owners, this@SessionTimelineOperations) } }

    /**
     * `granted` is evaluated before the lease identity check.
     */
    private fun live(owner: String, lease: Lease, granted: () -> Boolean) = granted() && synchronized(guard) { leases[owner] === lease }
    internal fun integer(value: Any?, min: Long, max: Long): Long {
        // Accepts any Number whose value is integral and in range. For example, 3.0 yields 3,
        // while 3.5 fails because 3.5 != 3.0. NaN fails the equality check, and infinities fail
        // the `abs` bound.
        require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE && value.toDouble() == value.toLong().toDouble() && value.toLong() in min..max) { "invalid-timeline-integer" }
        return value.toLong()
    }
    /**
     * Exact key-set rule: every required key is present and none lies outside required ∪ optional.
     * For example, {"id","offset"} fails against a required set of id, offset and dataBase64.
     */
    internal fun keys(value: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) { val keys = value.keys().asSequence().toSet(); require(keys.containsAll(required) && keys.all { it in required || it in optional }) { "invalid-timeline-arguments" } }
    /**
     * The generation bound is 2^53 − 1, the largest integer a double holds exactly.
     */
    private fun ref(spec: JSONObject): SessionReference { val s = spec.getJSONObject("session"); keys(s, setOf("id", "generation")); return SessionReference(s.getString("id"), integer(s.get("generation"), 0L, 9_007_199_254_740_991L)) }
    /**
     * Throws "session-unavailable" unless the session is Active, and "stale-session" if its
     * reference differs, so a new generation invalidates older references.
     */
    private fun current(ref: SessionReference): SessionState.Active { val active = sessions.state.value as? SessionState.Active ?: error("session-unavailable"); check(active.session == ref) { "stale-session" }; return active }
    /**
     * Produces 64 lowercase hex characters, the same form that `sha` accepts.
     */
    internal fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Uppercase hex or any other length throws "invalid-timeline-sha256".
     */
    internal fun sha(value: String) = value.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: throw IllegalArgumentException("invalid-timeline-sha256")

    /**
     * `error` is written only when non-null. `paused` comes from the caller's read of session
     * state.
     */
    internal fun status(value: TimelineStatus, paused: Boolean) = JSONObject().put("active", value.active).put("frame", value.frame).put("oldestFrame", value.oldestFrame).put("newestFrame", value.newestFrame).put("historyFrames", value.historyFrames).put("historyBytes", value.historyBytes).put("runaheadFrames", value.runaheadFrames).put("rewinding", value.rewinding).put("recording", value.recording).put("replaying", value.replaying).put("paused", paused).apply { value.error?.let { put("error", it) } }
    /**
     * Only `keys` is required. Touch is accepted only when the core reports touch support, with
     * coordinates in 0..4095.
     */
    internal fun input(value: JSONObject, caps: CoreTimelineCapabilities): TimelineInput { keys(value, setOf("keys"), setOf("touch", "physicalKeys", "moduleKeys")); val keys = inputCodes(caps, value.getJSONArray("keys")); val touch = value.optJSONObject("touch")?.let { keys(it, setOf("x", "y", "pressed")); require(caps.touch); TimelineTouch(integer(it.get("x"), 0L, 4095L).toInt(), integer(it.get("y"), 0L, 4095L).toInt(), it.getBoolean("pressed")) }
        // At most 32 module entries are allowed, and each owner name is 1–512 characters from a
        // restricted set. A repeated owner fails the `owner !in modules` check.
        val physical = value.optJSONArray("physicalKeys")?.let { inputCodes(caps, it) }.orEmpty(); val modules = mutableMapOf<String, List<Int>>(); value.optJSONArray("moduleKeys")?.let { require(it.length() <= 32); repeat(it.length()) { i -> val item = it.getJSONObject(i); keys(item, setOf("owner", "keys")); val owner = item.getString("owner"); require(owner.matches(Regex("[A-Za-z0-9_.:@/-]{1,512}")) && owner !in modules); modules[owner] = inputCodes(caps, item.getJSONArray("keys")) } }
        return TimelineInput(keys, touch, physical, modules) }
    /**
     * Allows at most 41 codes, each in 0..40, distinct and supported by the core. Sorting makes
     * equal sets encode alike: [5,2] becomes [2,5], and [2,2] is rejected.
     */
    private fun inputCodes(capabilities: CoreTimelineCapabilities, array: JSONArray): List<Int> { require(array.length() <= 41); val codes = List(array.length()) { integer(array.get(it), 0, 40).toInt() }; require(codes.distinct().size == codes.size && codes.all { it in capabilities.inputCodes }); return codes.sorted() }
    /**
     * Always emits `physicalKeys` and `moduleKeys`, even when empty. `touch` appears only when
     * present.
     */
    private fun inputJson(value: TimelineInput) = JSONObject().put("keys", JSONArray(value.keys)).put("physicalKeys", JSONArray(value.physicalKeys)).put("moduleKeys", JSONArray(value.moduleKeys.map { (owner, keys) -> JSONObject().put("owner", owner).put("keys", JSONArray(keys)) })).apply { value.touch?.let { put("touch", JSONObject().put("x", it.x).put("y", it.y).put("pressed", it.pressed)) } }
    internal fun frameJson(value: TimelineRecordedFrame) = inputJson(value.input).put("frame", value.frame).apply { value.stateSha256?.let { put("stateSha256", it) } }

    /**
     * One page of recorded frames. Frames stop being added once the serialized array plus the next
     * frame would exceed 90,000 bytes, so fewer than `limit` may return. For example, with offset
     * 64, limit 64 and total 100, at most frames 64..99 come back. An empty recording reports
     * `firstFrame` as `lastFrame`.
     */
    internal fun recording(value: TimelineRecording, offset: Int = 0, limit: Int = 64): JSONObject { require(offset in 0..value.inputs.size && limit in 1..256); val inputs = JSONArray(); for (frame in value.inputs.drop(offset).take(limit)) { val encoded = frameJson(frame); if (inputs.toString().toByteArray().size + encoded.toString().toByteArray().size > 90_000) break; inputs.put(encoded) }; return JSONObject().put("id", value.id).put("state", if (value.recording) "recording" else "stopped").put("frameCount", value.inputs.size).put("firstFrame", value.firstFrame).put("lastFrame", value.inputs.lastOrNull()?.frame ?: value.firstFrame).put("coreFormat", value.coreFormat).put("romSha256", value.romSha256).put("inputs", inputs).put("offset", offset).put("total", value.inputs.size) }

    /**
     * Caps are 8 handles overall and 2 per owner. Import handles start at `received` = 0, and
     * export handles start at `received` = size.
     */
    internal fun reserve(owner: String, lease: Lease, session: SessionReference, bytes: ByteArray, hash: String, importing: Boolean): Handle = synchronized(guard) { check(leases[owner] === lease) { "module-revoked" }; check(handles.size < 8 && handles.values.count { it.owner == owner } < 2) { "timeline-handle-limit" }; Handle(java.util.UUID.randomUUID().toString(), owner, lease, session, bytes, hash, importing, if (importing) 0 else bytes.size).also { handles[it.id] = it } }
    /**
     * An unknown id and another owner's or lease's id fail with the same error.
     */
    internal fun find(owner: String, lease: Lease, spec: JSONObject) = synchronized(guard) { handles[spec.getString("id")]?.takeIf { it.owner == owner && it.lease === lease }?.also { it.touched = System.currentTimeMillis() } ?: error("timeline-handle-unavailable") }

    suspend fun call(owner: String, method: String, args: JSONArray, capabilities: Set<String>, granted: () -> Boolean): Any? = gate.withLock {
        // Checks run in this order: permission, then lease lookup, then liveness, then exactly one
        // JSONObject argument. `ownerLive` captures this lease so that later rechecks detect
        // revocation.
        require("emulation.timeline" in capabilities) { "permission-denied" }; val lease = synchronized(guard) { leases[owner] } ?: throw IllegalStateException("module-revoked"); val ownerLive = { live(owner, lease, granted) }; if (!ownerLive()) throw IllegalStateException("module-revoked"); require(args.length() == 1 && args[0] is JSONObject); val argument = args.getJSONObject(0)
        // Handle methods need no session and return directly. `write` requires `offset` to equal
        // `received`, so chunks arrive strictly in order, and each chunk must fit the remaining
        // space. 87,384 base64 characters is 4·⌈65,536/3⌉, the encoding of a full 65,536-byte
        // chunk. Liveness is rechecked after copying. `abort` removes only the caller's own handle
        // and returns whether it did. `read` never exceeds the buffer end.
        when (method) {
            "timeline.write" -> { keys(argument, setOf("id", "offset", "dataBase64")); val h = find(owner, lease, argument); require(h.importing); current(h.session); val data = Base64.getDecoder().decode(argument.getString("dataBase64").also { require(it.length <= 87_384) }); require(data.size in 1..65_536 && integer(argument.get("offset"), 0L, h.bytes.size.toLong()).toInt() == h.received && data.size <= h.bytes.size - h.received); data.copyInto(h.bytes, h.received); h.received += data.size; if (!ownerLive()) throw IllegalStateException("module-revoked"); return JSONObject().put("received", h.received) }
            "timeline.abort" -> { keys(argument, setOf("id")); val id = argument.getString("id"); val removed = synchronized(guard) { handles[id]?.takeIf { it.owner == owner && it.lease === lease }?.also { handles.remove(id) } != null }; return JSONObject().put("removed", removed).getBoolean("removed") }
            "timeline.read" -> { keys(argument, setOf("id", "offset", "length")); val h = find(owner, lease, argument); require(!h.importing); val offset = integer(argument.get("offset"), 0L, h.bytes.size.toLong()).toInt(); val length = integer(argument.get("length"), 1L, 65_536L).toInt(); require(length <= h.bytes.size - offset); return JSONObject().put("dataBase64", Base64.getEncoder().encodeToString(h.bytes.copyOfRange(offset, offset + length))).put("offset", offset).put("size", h.bytes.size) }
        }
        // Every remaining method needs `session` {id, generation} and the current session.
        val ref = ref(argument); val active = current(ref); val caps = sessions.timelineCapabilities(ref)
        // The rewind, runahead, replay and deterministic flags all mirror `caps.supported`. The
        // limits are fixed values.
        if (method == "timeline.capabilities") { keys(argument, setOf("session")); return JSONObject().put("supported", caps.supported).put("rewind", caps.supported).put("runahead", caps.supported).put("replay", caps.supported).put("deterministic", caps.supported).put("coreFormat", caps.coreFormat).put("inputCodes", JSONArray(caps.inputCodes)).put("touch", caps.touch).put("maxStateBytes", caps.maxStateBytes).put("maxHistoryFrames", 3600).put("maxHistoryBytes", 67_108_864).put("maxRunaheadFrames", 2).put("maxStepFrames", 120).put("maxRecordingFrames", 36_000).put("maxReplayBytes", 16_777_216).put("maxChunkBytes", 65_536).put("maxOpenHandles", 2).put("idleTimeoutMs", 600_000).put("frameInput", true).put("scope", "session").put("limitations", JSONArray(caps.limitations + listOf("Frame-boundary held input; transient changes inside a boundary are coalesced.", "Snapshots/replays are exact only for this core format and ROM hash; changing state/reset/session ends the timeline.", "Replay archives are private data; no executable module, host paths or external effects."))) }
        // Admin methods still work when the core lacks support, and they get a null ROM hash.
        val admin = method in setOf("timeline.status", "timeline.recording", "timeline.stopRecording", "timeline.export", "timeline.release")
        check(admin || caps.supported) { "timeline-unavailable" }
        // The hash comes from the core, or else from `digest` of the game, and is validated by
        // `sha`. A second call with the same reference skips `digest`.
        val rom = if (admin) null else (cachedRom?.takeIf { it.first == ref }?.second ?: sha(caps.romSha256 ?: digest(active.game)).also { cachedRom = ref to it })
        // The lambda's value becomes the result of `call`. `step` forbids `allowRewind` for
        // "forward" and uppercases the direction into TimelineDirection. `capture` requires
        // `clear` through `keys` even though it reads the flag with `optBoolean`. `replay` builds
        // a TimelineRecording from the inputs, taking its first frame from the first entry and its
        // ROM hash from `rom`.
        sessions.timeline(ref, "$owner/timeline/${lease.token}", rom, ownerLive) { handle, _, _ -> when (method) {
            "timeline.status" -> { keys(argument, setOf("session")); status(handle.status(), (sessions.state.value as? SessionState.Active)?.paused == true) }
            "timeline.setEnabled" -> { keys(argument, setOf("session", "enabled")); val ok = handle.setEnabled(argument.getBoolean("enabled")); if (ok) cachedRom = null; check(ok) { "timeline-state-busy" }; handle.status().let { status(it, (sessions.state.value as? SessionState.Active)?.paused == true) } }
            "timeline.capture" -> { keys(argument, setOf("session", "clear")); handle.capture(argument.optBoolean("clear", false)) ?: JSONObject().put("retained", false).put("coreFormat", caps.coreFormat) }
            "timeline.step" -> { keys(argument, setOf("session", "direction", "frames", "allowRewind")); if (argument.getString("direction") == "forward") require(!argument.getBoolean("allowRewind")); handle.step(enumValueOf<TimelineDirection>(argument.getString("direction").uppercase()), argument.getInt("frames"), argument.getBoolean("allowRewind")).let { status(it, (sessions.state.value as? SessionState.Active)?.paused == true) } }
            "timeline.runAhead" -> { keys(argument, setOf("session", "frames")); handle.runAhead(argument.getInt("frames")); null }
            "timeline.startRecording" -> { keys(argument, setOf("session")); recording(handle.startRecording()) }
            "timeline.recordInput" -> { keys(argument, setOf("session", "input", "captureState")); handle.recordInput(input(argument.getJSONObject("input"), caps), argument.getBoolean("captureState"))?.let(::frameJson) }
            "timeline.recording" -> { keys(argument, setOf("session", "offset", "limit")); handle.recording().let { r -> recording(r, argument.optInt("offset", 0), argument.optInt("limit", 64)) } }
            "timeline.stopRecording" -> { keys(argument, setOf("session")); recording(handle.stopRecording()) }
            "timeline.replay" -> { keys(argument, setOf("session", "inputs", "verifyStates")); require(argument.getJSONArray("inputs").length() <= 36_000); val replay = argument.getJSONArray("inputs").let { a -> TimelineRecording("timeline:${active.session.id}:${active.session.generation}", caps.coreFormat, rom!!, if (a.length() == 0) 0 else integer(a.getJSONObject(0).get("frame"), Long.MIN_VALUE, Long.MAX_VALUE), ByteArray(0), List(a.length()) { i -> val item = a.getJSONObject(i)
                // Frame numbers may be any Long.
                val frame = integer(item.get("frame"), Long.MIN_VALUE, Long.MAX_VALUE)
                // Only the first entry may carry `stateSha256`. A copy without `frame` and
                // `stateSha256` is validated, so `keys` does not reject them. Import sizes run up
                // to 16,777,216 bytes. Export reserves its bytes together with their computed
                // hash.
                require(i == 0 || !item.has("stateSha256")); TimelineRecordedFrame(frame, input(JSONObject(item.toString()).apply { remove("frame"); remove("stateSha256") }, caps), item.optString("stateSha256").takeIf { item.has("stateSha256") }) }) }; status(handle.replay(replay, argument.getBoolean("verifyStates")), (sessions.state.value as? SessionState.Active)?.paused == true) }
            "timeline.importRecording" -> { keys(argument, setOf("session", "size", "sha256")); val size = integer(argument.get("size"), 0L, 16_777_216L).toInt(); val h = reserve(owner, lease, ref, ByteArray(size), sha(argument.getString("sha256")), true); JSONObject().put("id", h.id).put("size", size) }
            "timeline.export" -> { keys(argument, setOf("session")); val bytes = handle.exportRecording(); val h = reserve(owner, lease, ref, bytes, hash(bytes), false); JSONObject().put("id", h.id).put("size", bytes.size).put("sha256", h.hash) }
            "timeline.release" -> { keys(argument, setOf("session")); handle.release() }
            else -> error("unexpected-timeline-method") } }
    }
}
