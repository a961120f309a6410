/*
 * Mediates a module's shared-console requests against the one active session held by the session
 * owner: capability queries, chunked card upload into a temporary session, input forwarding,
 * chunked card export, and an on-screen controller whose key changes the module polls. Every
 * module request goes through call, which holds a mutex, checks the grant, checks that the first
 * argument names the active session, and dispatches on the method name. Transfer, temporary-play
 * and controller bookkeeping live in private fields guarded by that mutex. Key presses arrive
 * through key and touch only the held set, the edge queue and the closed flag, under a separate
 * monitor. A background loop, under the same mutex, clears idle or stale transfers, releases idle
 * input and closes controllers that stopped polling, and release drops whatever one owner still
 * holds.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.SessionReference
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clock is injectable and read in milliseconds; digest produces the romHash reported by
 * capabilities and may suspend.
 */
internal class SharedConsoleOperations(
    private val sessions: SessionOwner,
    scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val digest: suspend (GameDescriptor) -> String,
) {
    /**
     * Serializes call, release and the cleanup loop; it is a coroutine Mutex so digest, sessions
     * calls and the frame wait can suspend while it is held.
     */
    private val gate = Mutex()
    /**
     * Plain monitor for the input fields, because key and releaseButtons are not suspend functions
     * and run outside gate.
     */
    private val inputGate = Any()

    /**
     * Session the controller paused, plus the pause state to restore when the controller closes.
     */
    private var controllerRef: SessionReference? = null
    private var wasPaused = false
    /**
     * Cached digest, keyed by session, so capabilities hashes the game once per session.
     */
    private var digestRef: SessionReference? = null
    private var digestValue = ""
    /**
     * Base64 chunks of an upload, indexed by chunk number; resized to the card's chunk count when
     * an owner claims the stage, reset otherwise.
     */
    private var staged = arrayOfNulls<String>(8)
    private var stagedOwner: String? = null
    private var stagedRef: SessionReference? = null
    private var stagedAt = 0L

    /**
     * inputSequence is the last accepted sequence; inputAt is the time of the last input, 0 when
     * no automatic release is pending.
     */
    private var temporaryOwner: String? = null
    private var temporaryRef: SessionReference? = null
    private var inputSequence = 0L
    private var inputAt = 0L

    /**
     * Export snapshot fetched on chunk 0 and served one chunk per request.
     */
    private var exported: ByteArray? = null
    private var exportedOwner: String? = null
    private var exportedRef: SessionReference? = null
    private var exportedSlot: Int? = null
    private var exportedAt = 0L

    /**
     * An empty owner means no controller is claimed.
     */
    private val mutableController = MutableStateFlow(ControllerPresentation())
    val controller: StateFlow<ControllerPresentation> = mutableController.asStateFlow()
    /**
     * held is the current pressed set; edges queues a snapshot of held after each change until
     * controllerEvents drains it.
     */
    private var controllerCodes = emptySet<Int>()
    private var held = emptySet<Int>()
    private val edges = ArrayDeque<Set<Int>>()
    private var closed = false
    private var controllerPoll = 0L
    /**
     * Owner and session of a controller the loop closed while its session stayed active, so its
     * next poll gets one closed reply instead of an error; the flag says whether it closed from a
     * poll timeout rather than an earlier close.
     */
    private var expiredController: Pair<String, SessionReference>? = null
    private var expiredControllerTimedOut = true

    /**
     * Fails with session-unavailable when nothing is active and stale-session when ref is not the
     * active session; called again after each suspension to re-verify.
     */
    private fun activeState(ref: SessionReference): SessionState.Active {
        val active = checkNotNull(sessions.state.value as? SessionState.Active) { "session-unavailable" }
        check(active.session == ref) { "stale-session" }
        return active
    }

    /**
     * Exactly the id and generation keys are accepted, so any extra field is rejected.
     */
    private fun JSONObject.toReference(): SessionReference {
        require(length() == 2)
        return SessionReference(getString("id"), getLong("generation"))
    }

    /**
     * Returns a JSONObject or Boolean; failures surface as exceptions whose message is a short
     * code. args[0] is always the session reference.
     */
    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray,
        granted: () -> Boolean,
    ): Any = gate.withLock {
        check(granted()) { "module-revoked" }
        require(owner.isNotBlank())
        require(args.length() in 1..2)
        val ref = args.getJSONObject(0).toReference()
        val active = activeState(ref)
        val spec = sessions.sharedConsoleSpec(ref)
        if (method == "sharedConsole.capabilities") {
            // digest suspends with gate held, so the grant and the session are checked again
            // before caching; a hash taken for a session replaced meanwhile is not stored.
            if (spec != null && digestRef != ref) {
                val hash = digest(active.game)
                check(granted()) { "module-revoked" }
                activeState(ref)
                digestRef = ref
                digestValue = hash
            }
            check(granted()) { "module-revoked" }
            activeState(ref)
            // Unsupported games still answer, with supported false, zero sizes and an empty
            // romHash.
            return JSONObject()
                .put("supported", spec != null)
                .put("systemId", active.game.systemId)
                .put("cardSize", spec?.cardSize ?: 0)
                .put("cardSlots", spec?.cardSlots ?: 0)
                .put("cardFormat", spec?.cardFormat ?: "")
                .put("players", spec?.players ?: 0)
                .put("chunkSize", 16 * 1024)
                .put("temporary", active.sharedConsolePlay)
                .put("romHash", if (spec == null) "" else digestValue)
                .put("inputCodes", JSONArray(spec?.inputCodes?.toList() ?: emptyList<Int>()))
        }
        // Every other method needs a spec whose card is 1 byte to 512 KiB and which has exactly
        // two players.
        checkNotNull(spec) { "shared-console-unsupported" }
        val maxCardSize = 512 * 1024
        require(spec.cardSize in 1..maxCardSize && spec.players == 2)
        // Ceiling division: a 40,000-byte card gives (40000 + 16383) / 16384 = 3 chunks of 16384,
        // 16384 and 7232 bytes.
        val chunks = (spec.cardSize + 16 * 1024 - 1) / (16 * 1024)

        // Lowercase hex SHA-256 of the whole card.
        fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

        // Branches leave through return@result so the grant is checked once more after them;
        // capabilities and the expired-controller reply return directly after their own checks.
        val result: Any = run result@{
            when (method) {
                "sharedConsole.stageCard" -> {
                    require(args.length() == 2)
                    // Uploading is refused while a temporary session runs.
                    check(!active.sharedConsolePlay && temporaryOwner == null) { "temporary-session-active" }
                    val chunk = args.getJSONObject(1)
                    require(chunk.length() == 2)
                    val index = chunk.getInt("index")
                    val data = chunk.getString("data")
                    // 21848 characters, ((16384 + 2) / 3) * 4, is the longest Base64 text a 16 KiB
                    // chunk can need.
                    require(index in 0 until chunks && data.length <= ((16 * 1024 + 2) / 3) * 4)
                    val raw = Base64.getDecoder().decode(data)
                    // Every chunk but the last must hold exactly 16384 bytes; in the 40,000-byte
                    // example chunk 2 must hold 7232.
                    require(raw.size == minOf(16 * 1024, spec.cardSize - index * 16 * 1024))
                    // One uploader at a time; the first chunk from a free stage claims it for this
                    // owner and session.
                    if (stagedOwner != null && stagedOwner != owner) error("card-stage-busy")
                    if (stagedOwner == null) {
                        stagedOwner = owner
                        stagedRef = ref
                        staged = arrayOfNulls(chunks)
                    }
                    check(stagedRef == ref) { "stale-session" }
                    // Resending a chunk with identical text is accepted, different text fails.
                    staged[index]?.let { check(it == data) { "card-stage-conflict" } }
                    staged[index] = data
                    // Refreshed per chunk; the loop drops a stage idle for more than 10 s.
                    stagedAt = clock()
                    return@result true
                }

                "sharedConsole.beginTemporary" -> {
                    require(args.length() == 1)
                    // Starting needs every chunk present, sent by this owner for this session, and
                    // no temporary session already owned.
                    check(
                        temporaryOwner == null && stagedOwner == owner && stagedRef == ref &&
                            staged.none { it == null },
                    ) {
                        "card-stage-unavailable"
                    }
                    // Each decoded chunk lands at offset index * 16384.
                    val card = ByteArray(spec.cardSize)
                    repeat(chunks) { index ->
                        Base64.getDecoder().decode(requireNotNull(staged[index])).copyInto(card, index * 16 * 1024)
                    }
                    check(granted()) { "module-revoked" }
                    sessions.beginSharedConsolePlay(ref, card)
                    temporaryOwner = owner
                    temporaryRef = ref
                    // Sequences restart, so the first input of a new temporary session may use 1.
                    inputSequence = 0
                    stagedOwner = null
                    stagedRef = null
                    staged = arrayOfNulls(8)
                    return@result true
                }

                "sharedConsole.input" -> {
                    require(args.length() == 2)
                    check(temporaryOwner == owner && temporaryRef == ref && active.sharedConsolePlay) {
                        "temporary-owner-mismatch"
                    }
                    val command = args.getJSONObject(1)
                    require(command.length() == 2)
                    val sequence = command.get("sequence")
                    // The raw value must be an integral JSON number, so strings or fractions that
                    // getLong would coerce are rejected.
                    require(sequence is Int || sequence is Long)
                    val number = command.getLong("sequence")
                    // Kept below 2^53, the range in which a double holds every integer exactly.
                    require(number in 1 until (1L shl 53))
                    val keys = command.getJSONArray("keys")
                    require(keys.length() <= 16)
                    val codes = List(keys.length()) { index ->
                        require(keys.get(index) is Int || keys.get(index) is Long)
                        keys.getInt(index)
                    }
                    // Up to 16 distinct codes, each one the game accepts.
                    require(codes.distinct().size == codes.size && codes.all { it in spec.inputCodes })
                    // Replays and out-of-order commands return false without forwarding: after 5,
                    // sequences 5 or 3 are dropped and 6 is accepted.
                    if (number <= inputSequence) return@result false
                    inputSequence = number
                    // The loop sends an empty key set once this stamp is 1.2 s old.
                    inputAt = clock()
                    check(granted()) { "module-revoked" }
                    val before = active.frame
                    val accepted = sessions.sharedConsoleInput(ref, owner, codes.toSet())
                    // Briefly wait for the next frame so the input takes visible effect.
                    if (accepted && codes.isNotEmpty()) withTimeoutOrNull(120) {
                        // When 120 ms pass without a new frame, withTimeoutOrNull just returns
                        // null and accepted is still reported.
                        sessions.state.first { next ->
                            val candidate = next as? SessionState.Active
                            // Frames are compared by identity, so any newly published frame ends
                            // the wait.
                            candidate?.frame !== before
                        }
                    }
                    return@result accepted
                }

                "sharedConsole.endTemporary" -> {
                    require(args.length() == 1)
                    // Ending is a no-op success when nothing is running.
                    if (temporaryOwner == null && !active.sharedConsolePlay) return@result true
                    check(temporaryOwner == owner && temporaryRef == ref) { "temporary-owner-mismatch" }
                    sessions.endSharedConsolePlay(ref)
                    temporaryOwner = null
                    temporaryRef = null
                    // Cleared so the loop does not send a release into the ended session.
                    inputAt = 0
                    return@result true
                }

                "sharedConsole.controller" -> {
                    require(args.length() == 2)
                    val command = args.getJSONObject(1)
                    // The command holds exactly enabled and message, plus an optional feed;
                    // message is at most 256 characters.
                    require(
                        command.length() == 2 + (if (command.has("feed")) 1 else 0) &&
                            command.get("enabled") is Boolean &&
                            command.getString("message").length <= 256,
                    )
                    val feed = if (!command.has("feed")) null else {
                        val feed = command.getJSONObject("feed")
                        val sessionId = feed.getString("sessionId")
                        val hostUid = feed.getInt("hostUid")
                        // A feed is only allowed when enabling, with exactly a 12-character
                        // uppercase alphanumeric sessionId and a positive hostUid.
                        require(
                            command.getBoolean("enabled") &&
                                feed.length() == 2 &&
                                Regex("[A-Z0-9]{12}").matches(sessionId) &&
                                hostUid > 0,
                        )
                        SharedConsoleFeed(sessionId, hostUid)
                    }
                    // Another owner's controller blocks both enabling and disabling.
                    if (mutableController.value.owner.isNotEmpty() && mutableController.value.owner != owner)
                        error("controller-owner-busy")
                    if (command.getBoolean("enabled")) {
                        expiredController = null
                        val current = activeState(ref)
                        check(!current.sharedConsolePlay) { "controller-host-conflict" }
                        // The pause state is captured only on the first enable, so re-enabling
                        // keeps the state from before the controller paused the game.
                        val nextPaused = if (controllerRef == null) current.paused else wasPaused
                        // On a refused pause nothing has been changed yet, since wasPaused is
                        // assigned only afterwards.
                        check(sessions.operate(ref, PlayerOperation.PAUSE, 0)) { "controller-host-conflict" }
                        wasPaused = nextPaused
                        controllerRef = ref
                        controllerCodes = spec.inputCodes
                        synchronized(inputGate) {
                            closed = false
                            edges.clear()
                        }
                        // Gives the new controller a full 5 s before its first poll is due.
                        controllerPoll = clock()
                        // Queues an empty snapshot, so the first event reports all buttons
                        // released.
                        releaseButtons()
                        mutableController.value = ControllerPresentation(
                            owner, true, command.getString("message"), feed,
                        )
                    } else {
                        if (expiredController?.first == owner) expiredController = null
                        closeController()
                        mutableController.value = ControllerPresentation()
                        // Pause is restored only when the controller belonged to this session.
                        if (controllerRef == ref) sessions.setPaused(wasPaused)
                        controllerRef = null
                    }
                    return@result true
                }

                "sharedConsole.controllerEvents" -> {
                    require(args.length() == 1)
                    // One final reply: a single empty state, no keys, closed true, and
                    // closedReason poll-timeout when it timed out; the marker is then cleared, so
                    // later polls fail with controller-owner-mismatch.
                    if (expiredController == owner to ref) {
                        check(granted()) { "module-revoked" }
                        expiredController = null
                        return JSONObject()
                            .put("states", JSONArray().put(JSONArray()))
                            .put("keys", JSONArray())
                            .put("closed", true)
                            .also { response ->
                                if (expiredControllerTimedOut) response.put("closedReason", "poll-timeout")
                            }
                    }
                    check(mutableController.value.owner == owner && controllerRef == ref) {
                        "controller-owner-mismatch"
                    }
                    controllerPoll = clock()
                    synchronized(inputGate) {
                        val states = JSONArray()
                        // At most 16 snapshots per poll, oldest first; the rest wait for the next
                        // poll, while keys always reports the current held set.
                        while (edges.isNotEmpty() && states.length() < 16) {
                            states.put(JSONArray(edges.removeFirst().toList()))
                        }
                        return@result JSONObject()
                            .put("states", states)
                            .put("keys", JSONArray(held.toList()))
                            .put("closed", closed)
                    }
                }

                "sharedConsole.exportCard" -> {
                    require(args.length() == 2)
                    // Export is refused while a temporary session runs.
                    check(!active.sharedConsolePlay) { "temporary-session-active" }
                    val request = args.getJSONObject(1)
                    require(request.length() == 2)
                    val slot = request.getInt("slot")
                    require(slot in 0 until spec.cardSlots)
                    val index = request.getInt("index")
                    require(index in 0 until chunks)
                    // Chunk 0 starts or restarts an export and snapshots the whole card, so later
                    // chunks come from one consistent copy; another owner's export in progress
                    // blocks it.
                    if (index == 0) {
                        if (exportedOwner != null && exportedOwner != owner) error("card-export-busy")
                        exported = sessions.exportSharedConsoleCard(ref, request.getInt("slot"))
                        exportedOwner = owner
                        exportedRef = ref
                        exportedSlot = request.getInt("slot")
                    }
                    // Later chunks must match the owner, session and slot of the started export.
                    check(exportedOwner == owner && exportedRef == ref && exportedSlot == slot) {
                        "card-export-unavailable"
                    }
                    val bytes = requireNotNull(exported)
                    require(bytes.size == spec.cardSize)
                    exportedAt = clock()
                    // Every chunk reply carries the full size and the whole card's hash so the
                    // receiver can verify the joined result.
                    val response = JSONObject()
                        .put("size", bytes.size)
                        .put("sha256", hash(bytes))
                        .put(
                            "data", Base64.getEncoder().encodeToString(
                                bytes.copyOfRange(
                                    index * 16 * 1024,
                                    minOf((index + 1) * 16 * 1024, bytes.size),
                                ),
                            ),
                        )
                    // After the last chunk the snapshot is dropped; reading again needs a new
                    // chunk 0.
                    if (index == chunks - 1) {
                        exported = null
                        exportedOwner = null
                        exportedRef = null
                        exportedSlot = null
                    }
                    return@result response
                }
            }
            error("unknown-shared-console-operation")
        }
        // The permission may have been revoked while the operation ran.
        check(granted()) { "module-revoked" }
        result
    }

    init {
        // Drops stale transfers, releases idle input and expires controllers that stopped polling.
        scope.launch {
            while (isActive) {
                delay(100)
                // Each pass holds gate, so it never interleaves with a call or release.
                gate.withLock {
                    val active = sessions.state.value as? SessionState.Active
                    // An export is dropped when its session is no longer active or no chunk was
                    // read for over 10 s.
                    if (exportedOwner != null && (
                            active?.session != exportedRef ||
                                clock() - exportedAt > 10_000
                            )
                    ) {
                        exportedOwner = null
                        exportedRef = null
                        exportedSlot = null
                        exported = null
                    }
                    if (stagedOwner != null && (
                            active?.session != stagedRef ||
                                clock() - stagedAt > 10_000
                            )
                    ) {
                        stagedOwner = null
                        stagedRef = null
                        staged = arrayOfNulls(8)
                    }
                    // Ownership of a temporary session is forgotten once that session is no longer
                    // active.
                    if (temporaryRef != null && active?.session != temporaryRef) {
                        temporaryOwner = null
                        temporaryRef = null
                        inputAt = 0
                    }
                    // Input at t=1000 ms is released on the first pass at or after t=2200;
                    // resetting inputAt makes the release happen once.
                    if (inputAt > 0 && clock() - inputAt >= 1_200) {
                        temporaryRef?.let { sessions.sharedConsoleInput(it, requireNotNull(temporaryOwner), emptySet()) }
                        inputAt = 0
                    }
                    // The expired marker survives only while its session stays active.
                    if (expiredController?.second != active?.session) expiredController = null
                    if (controllerRef != null &&
                        (active?.session != controllerRef || clock() - controllerPoll > 5_000)
                    ) {
                        // Only a poll timeout on the live session leaves a marker; a session
                        // change closes silently.
                        if (active?.session == controllerRef) {
                            expiredController = mutableController.value.owner to requireNotNull(controllerRef)
                            expiredControllerTimedOut = !synchronized(inputGate) { closed }
                        }
                        closeController()
                        mutableController.value = ControllerPresentation()
                        active
                            ?.takeIf { it.session == controllerRef }
                            ?.let { sessions.setPaused(wasPaused) }
                        controllerRef = null
                    }
                }
            }
        }
    }

    /**
     * Ignored while the controller is hidden or for codes the game does not accept.
     */
    fun key(code: Int, pressed: Boolean) {
        if (!mutableController.value.visible || code !in controllerCodes) return
        synchronized(inputGate) {
            // Pressing a held key or releasing an unheld one changes nothing and queues nothing.
            val next = if (pressed) held + code else held - code
            if (next == held) return
            held = next
            // With 64 snapshots unpolled the controller closes and hides, held is cleared, and the
            // empty set is still queued as the last snapshot.
            if (edges.size >= 64) {
                held = emptySet()
                edges.clear()
                closed = true
                mutableController.value = mutableController.value.copy(visible = false)
            }
            edges.addLast(held)
        }
    }

    /**
     * Trims the oldest snapshots so the queue never exceeds 64.
     */
    fun releaseButtons() = synchronized(inputGate) {
        held = emptySet()
        edges.addLast(held)
        while (edges.size > 64) edges.removeFirst()
    }

    /**
     * Leaves the owner in place; the call sites here set a default presentation right after.
     */
    fun closeController() {
        releaseButtons()
        synchronized(inputGate) { closed = true }
        mutableController.value = mutableController.value.copy(visible = false)
    }

    /**
     * Drops everything this owner holds: expired marker, stage, export, controller with its pause
     * restored, and temporary session.
     */
    suspend fun release(owner: String) = gate.withLock {
        if (expiredController?.first == owner) expiredController = null
        if (stagedOwner == owner) {
            stagedOwner = null
            stagedRef = null
            staged = arrayOfNulls(8)
        }
        if (exportedOwner == owner) {
            exported = null
            exportedOwner = null
            exportedRef = null
            exportedSlot = null
        }
        if (mutableController.value.owner == owner) {
            closeController()
            mutableController.value = ControllerPresentation()
            controllerRef?.let {
                controllerRef = null
                (sessions.state.value as? SessionState.Active)
                    ?.takeIf { active -> active.session == it }
                    ?.let { sessions.setPaused(wasPaused) }
            }
        }
        // Keys are released and play ended only when that temporary session is still the active
        // one.
        if (temporaryOwner == owner) {
            val ref = temporaryRef
            temporaryOwner = null
            temporaryRef = null
            inputAt = 0
            (sessions.state.value as? SessionState.Active)
                ?.takeIf { it.session == ref }
                ?.let {
                    sessions.sharedConsoleInput(ref!!, owner, emptySet())
                    sessions.endSharedConsolePlay(ref, true)
                }
        }
    }
}
