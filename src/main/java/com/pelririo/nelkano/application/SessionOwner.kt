/*
 * Keeps at most one emulator core session alive and runs it: opening builds a core through the
 * factory, optionally restores a saved slot, publishes an Active state and starts a frame loop on
 * the core's own context. Every change to the core, the input records and the state happens while
 * holding the mutex; only the frame loop writes frames, using a compare-and-set retry on the state
 * flow instead of the lock. Each open bumps a generation into the SessionReference, so every
 * public call checks a reference and stale callers are refused. Input arrives through queues, a
 * touch router, per-owner native controls, guest pads or a synchronized-console link, and closing
 * clears all of them before the core closes.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.domain.CapturedSave
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.CoreKeyboardSource
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.DEFAULT_FRAME_DURATION_NANOS
import com.pelririo.nelkano.domain.GameCubePad
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.GameShader
import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SharedConsoleFrameLink
import com.pelririo.nelkano.domain.SharedConsolePads
import com.pelririo.nelkano.domain.SharedConsoleSpec
import com.pelririo.nelkano.domain.SharedConsoleStart
import com.pelririo.nelkano.domain.VideoFrame
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

/**
 * The single owner of the running CoreSession: opens a game through the core registry, runs its
 * frame loop, pauses and resumes it, saves and restores states, and closes it (the session
 * persists battery RAM on close). Every change to the session happens under [mutex].
 */
class SessionOwner internal constructor(
    private val engines: CoreFactory,
    resources: SaveStorage,
    private val libraryScope: CoroutineScope,
    initialVolume: Int = 70,
    private val saveVolume: (Int) -> Unit = {},
    private val pcmTransport: SessionPcmTransport = SessionPcmTransport(initialVolume),
    private val mediaTransport: SessionMediaTransport = SessionMediaTransport(initialVolume),
    moduleSaves: ModuleSavePolicy = ModuleSavePolicy(),
    private val played: suspend (GameId) -> Unit = {},
    private val persistenceReady: suspend () -> Unit = {},
    private val operations: ApplicationOperationPipeline = ApplicationOperationPipeline(),
    private val openGame: suspend (GameId) -> GameDescriptor? = { null },
) {
    /** Pads for one frame, addressed to a session and keyboard epoch. */
    data class GameCubePadRequest(
        val reference: SessionReference,
        val epoch: Long,
        val pads: List<GameCubePad>,
    )

    // Guards session, frameLoop, volume, input records and the shared-console sets; held for the
    // whole of each open, close and withActive call.
    internal val mutex = Mutex()
    // Written under the mutex, except by the frame loop, which publishes frames with
    // compareAndSet.
    internal val mutable = MutableStateFlow<SessionState>(SessionState.Idle)
    val state: StateFlow<SessionState> = mutable.asStateFlow()

    internal val moduleSavePolicy = moduleSaves
    internal val saveStates = SessionSaveStates(resources, moduleSaves)
    internal val keys = SessionKeyState()
    // The live core, or null when closed; set only after a successful open and cleared by
    // closeLocked.
    internal var session: CoreSession? = null
        private set
    // Increments on every successful open, so a new session's reference never equals one handed
    // out earlier, even when the core reuses its id.
    private var generation = 0L
    // Kept within 0..100 so that, for example, an initial 150 becomes 100; it survives across
    // sessions and is applied to each new core.
    private var volume = initialVolume.coerceIn(0, 100)
    // The running frame loop job; closeLocked cancels and joins it before closing the core.
    private var frameLoop: Job? = null
    // Passed to frame timing on every frame; bumping it after a reset or restore lets timing
    // restart its speed measurement.
    private var speedEpoch = 0L
    private val timelineState = SessionTimeline()
    // Owners asking the loop to keep running while paused; guarded by its own monitor because
    // non-suspending callers and the frame loop both read it.
    private val continuous = mutableSetOf<String>()
    // Per owner, the last value set for each (port, control) pair, so releasing an owner can
    // return exactly those controls to their defaults.
    private val nativeInputs = mutableMapOf<String, MutableMap<Pair<String, String>, Double>>()
    // Guest owners who have sent player-2 keys during shared console play, remembered so ending
    // the play can release their keys.
    private val sharedConsoleOwners = mutableSetOf<String>()
    // Volatile because the frame loop reads it outside the mutex on every iteration.
    @Volatile private var synchronizedConsole: SynchronizedConsole? = null

    // Game-key queue: the first callback releases keys a touch context still holds, the second
    // delivers each request to the core under the lock.
    internal val keyRequests = SessionKeyQueue(libraryScope, { releaseTouchKeys(it) }) { deliverKeyNative(it) }
    // Keyboard queue whose requests carry an epoch; deliverKeyboardInput applies only those the
    // queue still accepts.
    internal val keyboardInputs = SessionKeyboardInputQueue(libraryScope) { deliverKeyboardInput(it) }
    // Routes overlay events: game keys become queued key requests tied to their touch context, and
    // keyboard touches become TOUCH-source keyboard requests or releases.
    private val touchRouter = SessionTouchInputRouter(
        libraryScope,
        gameKey = { context, code, pressed ->
            keyRequests.send(SessionKeyRequest(context.reference, code, pressed, touchContext = context))
        },
        keyboard = { context, pressed, release ->
            if (release) keyboardInputs.release(context.reference, context.epoch, CoreKeyboardSource.TOUCH)
            else keyboardInputs.request(context.reference, context.epoch, pressed, CoreKeyboardSource.TOUCH, context)
        },
        releaseGameKeys = { keyRequests.releaseTouch(it) },
    )

    /** Play state for usage statistics: which session plays, and whether it runs. */
    val usagePlayback: Flow<UsagePlayback?> = state.map { value ->
        (value as? SessionState.Active)?.let { UsagePlayback(it.session, it.game.systemId, !it.paused) }
    }.distinctUntilChanged()

    // Read without the lock, so the answer may already be stale when the caller uses it; null
    // whenever the state is not Active.
    fun currentReference(): SessionReference? = (mutable.value as? SessionState.Active)?.session

    // ---- Opening and closing ----

    /** Opens the game fresh, closing any running session first. */
    suspend fun open(game: GameDescriptor) = openWith(game, null, null)

    /** Opens the game and loads the state saved in [slot]. */
    suspend fun openSaved(game: GameDescriptor, slot: Int, binding: CoreBinding? = null) =
        openWith(game, slot, binding)

    // Holds the mutex from closing the old session to starting the new loop, so no other call sees
    // a half-opened core.
    private suspend fun openWith(game: GameDescriptor, slot: Int?, binding: CoreBinding?) = mutex.withLock {
        // Closing first ensures only one core exists at a time, and that its battery RAM is
        // written before the new one reads files.
        closeLocked()
        mutable.value = SessionState.Opening(game)
        // Awaited before any save is read, so slot data and module saves come from ready storage.
        persistenceReady()
        // An explicit binding selects a specific core; otherwise the factory chooses one for the
        // game.
        val adapter = (if (binding != null) engines.adapter(game, binding) else engines.adapter(game))
        // No adapter means no core for this system; the state reports it and nothing else changes.
        if (adapter == null) {
            mutable.value = SessionState.Unavailable(game, "No hay un núcleo disponible para este sistema.")
            return@withLock
        }
        val opened = try {
            // Reads the slot only when one was given; the read uses the adapter's binding so the
            // save matches the core about to open.
            val loaded = slot?.let { saveStates.readForOpen(game.id, it, adapter.binding) }
            // Module save policy is prepared with the loaded save, or with null for a fresh open.
            moduleSavePolicy.prepare(game.id, loaded)
            val core = adapter.open(game)
            // If restoring the loaded bytes fails, the freshly opened core is closed under
            // NonCancellable before the error propagates, so a cancelled caller cannot leave it
            // open.
            try {
                loaded?.let { core.restore(it.bytes) }
            } catch (error: Throwable) {
                withContext(NonCancellable) { runCatching { core.close() } }
                throw error
            }
            core
        } catch (error: CancellationException) {
            mutable.value = SessionState.Idle
            throw error
        } catch (error: Throwable) {
            mutable.value = SessionState.Unavailable(game, error.message ?: "No se pudo abrir el juego.")
            return@withLock
        }
        session = opened
        // The core's own binding wins over the adapter's when it reports one; the same choice is
        // stored in the Active state below.
        saveStates.bind(opened.binding ?: adapter.binding)
        // For example, a core id with generation at 4 gives a reference with generation 5,
        // distinct from every earlier one.
        val reference = SessionReference(opened.reference.id, ++generation)
        val active = SessionState.Active(
            game = game,
            session = reference,
            paused = false,
            slots = runCatching { saveStates.slots(game.id) }.getOrDefault(emptyList()),
            capabilities = opened.capabilities,
            volume = volume,
            presentation = PlayerPresentation(selectedSlot = slot ?: 0),
            binding = opened.binding ?: adapter.binding,
            engineControls = opened.nativeControls,
            engineOptionDescriptors = opened.nativeOptions,
            engineOptions = opened.nativeOptionValues,
            engineResources = opened.nativeResources,
            keyboardKeys = opened.keyboardPort?.supportedKeys.orEmpty(),
            keyboardEpoch = keyboardInputs.currentEpoch,
            touchKeyboardAvailable = opened.keyboardPort?.supportedSources?.contains(CoreKeyboardSource.TOUCH) == true,
            supportsGameCubePads = opened.supportsGameCubePads,
            nativePlayerProfile = opened.nativePlayerProfile,
            message = slot?.let { "Cargado del slot $it" },
        )
        // Published before the frame loop starts, because the loop stops at once unless the state
        // is Active with this reference.
        mutable.value = active
        // A core that rejects the volume still opens; the failure is ignored.
        runCatching { opened.setVolume(volume) }
        // Audio transports switch to the new reference, unpaused, at the current volume before the
        // first frame arrives.
        pcmTransport.transition(reference, false, volume)
        pcmTransport.attachSource(reference, opened.realtimePcmSource)
        mediaTransport.transition(reference, false, volume)
        // A failing play record does not stop the session from starting.
        runCatching { played(game.id) }
        startFrameLoop(opened, reference)
    }

    /** Closes the running session; its battery RAM is written by the session's own close. */
    suspend fun close() = mutex.withLock { closeLocked() }

    /** Closes the session when it plays one of [games]. */
    suspend fun closeIfGames(games: Set<GameId>) = mutex.withLock {
        // Returns without closing when nothing is Active, even if a core is mid-open elsewhere
        // under the lock.
        val active = mutable.value as? SessionState.Active ?: return@withLock
        if (active.game.id in games) closeLocked()
    }

    /** Closes the session when its core comes from the external engine [engineId]. */
    suspend fun closeIfEngineOwner(engineId: String) = mutex.withLock {
        // Only sessions bound to an external engine with this exact id are closed.
        val active = mutable.value as? SessionState.Active ?: return@withLock
        if (active.binding?.external == true && active.binding.engineId == engineId) closeLocked()
    }

    /** Runs [operation] with no session open, so files the session uses can change. */
    suspend fun <T> withClosedSession(operation: suspend () -> T): T = mutex.withLock {
        // The mutex stays held while [operation] runs, so no open can start until it finishes.
        closeLocked()
        operation()
    }

    // Caller must hold the mutex; safe to call with no session, in which case it only resets input
    // records and state to Idle.
    internal suspend fun closeLocked() {
        val current = session
        // The loop is detached and joined before the core closes, so no frame can run on a closing
        // core.
        val stopped = frameLoop
        frameLoop = null
        stopped?.cancelAndJoin()
        // Cleared before input records so later locked calls see no session.
        session = null
        touchRouter.invalidate()
        keyboardInputs.invalidate()
        keys.clearTouch()
        keys.clearPhysicalModuleAndConsole()
        nativeInputs.clear()
        sharedConsoleOwners.clear()
        synchronizedConsole = null
        saveStates.clear()
        timelineState.clear()
        (mutable.value as? SessionState.Active)?.let { pcmTransport.transition(it.session, true, volume) }
        mediaTransport.transition(null, true, volume)
        // Module saves are told the session ended only when a core actually existed.
        if (current != null) moduleSavePolicy.ended()
        // State goes Idle before the core closes, so observers stop using it first.
        mutable.value = SessionState.Idle
        // NonCancellable lets the core finish its own close, including writing battery RAM, even
        // if the caller was cancelled.
        if (current != null) withContext(NonCancellable) { current.close() }
    }

    // Closes after a core failure and then shows [unavailable] instead of Idle; the original error
    // keeps any close failure as suppressed.
    internal suspend fun closeAfterFailureLocked(error: Throwable, unavailable: SessionState.Unavailable) {
        try {
            closeLocked()
        } catch (closing: Throwable) {
            // The identity check avoids adding an error as suppressed to itself when close
            // rethrows the same object.
            if (closing !== error) error.addSuppressed(closing)
        }
        // Overwrites the Idle that closeLocked set, so the user sees why the session stopped.
        mutable.value = unavailable
    }

    // ---- Frame loop ----

    private fun startFrameLoop(core: CoreSession, reference: SessionReference) {
        // The monotonic mark anchors all frame timing for this loop.
        val mark = TimeSource.Monotonic.markNow()
        // Runs on the core's frame context; it ends by cancellation or when the state no longer
        // names this reference.
        frameLoop = libraryScope.launch(core.frameContext) {
            val timing = SessionFrameTiming(mark, 3, -1L, -1L)
            while (isActive) {
                // A close or a newer open changes the state, which ends this loop even before
                // cancellation reaches it.
                val current = mutable.value as? SessionState.Active ?: break
                if (current.session != reference) break
                // While paused with no continuous owner, timing resets and the loop polls every 16
                // ms without running frames.
                if (current.paused && !continuousRequested()) {
                    timing.resetForPause(timing.nowNanos())
                    delay(16)
                    continue
                }
                // The link applies only when it belongs to this reference.
                val link = synchronizedConsole?.takeIf { it.reference == reference }
                // During a running match, a false advance means the peer's pads for this frame
                // have not arrived; the loop waits 1 ms and retries without emulating.
                if (link?.link != null && !link.advance(core, keys.heldKeys())) {
                    delay(1)
                    continue
                }
                // Timing is prepared from the current time and speedEpoch, so a bump after a reset
                // restarts pacing.
                timing.prepare(timing.nowNanos(), 0L, speedEpoch)
                val frame = try {
                    // The core runs one frame within the budget the timing allows from now.
                    core.frame(timing.budget(timing.nowNanos()))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    mutex.withLock {
                        if (session === core) {
                            val game = current.game
                            closeAfterFailureLocked(error, SessionState.Unavailable(game, error.message ?: "El núcleo se detuvo."))
                        }
                    }
                    break
                }
                // The frame is published with the measured speed before timing computes the wait.
                deliverFrame(reference, frame, timing.speedPercent(frame, false))
                val wait = timing.completed(frame)
                // The wait is in nanoseconds; for example 5_400_000 ns becomes a 5 ms delay, and
                // with no wait the loop may still yield 1 ms.
                if (wait > 0) delay(wait / 1_000_000L) else if (timing.shouldYield()) delay(1)
            }
        }
    }

    // Sends audio copies first, then publishes the frame without the mutex, retrying the
    // compare-and-set when another writer changed the state meanwhile.
    private suspend fun deliverFrame(reference: SessionReference, frame: VideoFrame, speed: Double?) {
        // A null ticket or copy means the transport takes nothing for this reference, and the
        // frame is not sent there.
        pcmTransport.ticket(reference)?.let { ticket -> pcmTransport.copy(ticket, frame)?.let { pcmTransport.send(it) } }
        mediaTransport.ticket(reference)?.let { ticket -> mediaTransport.copy(ticket, frame)?.let { mediaTransport.send(it) } }
        // Retries only while the state is Active for this reference; otherwise the frame is
        // dropped.
        while (true) {
            val current = mutable.value as? SessionState.Active ?: return
            if (current.session != reference) return
            val next = current.copy(
                frame = if (speed != null && frame.emulationSpeedPercent == null) frame.copy(emulationSpeedPercent = speed) else frame,
                frameNumber = frame.frameNumber ?: (current.frameNumber + 1),
            )
            // On a lost race the loop rereads the state, so concurrent changes such as a pause are
            // never overwritten by a frame.
            if (mutable.compareAndSet(current, next)) return
        }
    }

    // Read by the frame loop on each paused iteration.
    private fun continuousRequested() = synchronized(continuous) { continuous.isNotEmpty() }

    /** Keeps the core running while paused for [owner] (a link that must not stall). */
    fun requestContinuous(owner: String, enabled: Boolean) {
        // Set semantics: enabling twice for one owner counts once, and a single disable removes
        // it.
        synchronized(continuous) { if (enabled) continuous += owner else continuous -= owner }
    }

    // ---- Locked helpers used by the session pieces ----

    /** Runs [action] on the live session while the caller holds [mutex]. */
    internal suspend fun <T> performLocked(action: suspend (CoreSession) -> T): T =
        action(session ?: error("session-unavailable"))

    // Every guarded call goes through here: it takes the mutex, requires an Active state and a
    // live core, and checks [expected] when given. Failures throw IllegalStateException with
    // "session-unavailable" or "stale-session".
    private suspend fun <T> withActive(expected: SessionReference?, action: suspend (SessionState.Active, CoreSession) -> T): T =
        mutex.withLock {
            val active = mutable.value as? SessionState.Active ?: error("session-unavailable")
            check(expected == null || active.session == expected) { "stale-session" }
            action(active, session ?: error("session-unavailable"))
        }

    // Drops the speed shown on the current frame until the next frame measures it again.
    internal fun invalidateEmulationSpeedLocked(active: SessionState.Active): SessionState.Active =
        active.copy(frame = active.frame?.copy(emulationSpeedPercent = null))

    // Caller holds the mutex.
    internal fun advanceEmulationSpeedEpochLocked() { speedEpoch++ }

    /** Drops recorded timeline history, which no longer matches a loaded state. */
    internal fun clearTimelineLocked() = timelineState.clear()

    // Both the keyboard queue and the touch router drop pending work, so keys pressed before a
    // reset or restore are not reapplied afterwards.
    internal fun invalidateKeyboardInputs() {
        keyboardInputs.invalidate()
        touchRouter.invalidate()
    }

    /** Presses again the keys modules and touch still hold, after a restore released them all. */
    internal suspend fun reapplyModuleInputLocked() {
        // Does nothing when no core is live.
        val core = session ?: return
        // Every key still held by modules or touch is pressed again on port 0's default key call.
        keys.heldKeys().forEach { core.key(it, true) }
    }

    /** A paused session shows the restored picture without running a frame. */
    internal suspend fun refreshPausedFrameLocked(active: SessionState.Active): SessionState.Active {
        // A running session will show a new frame on its own, so only paused ones are refreshed.
        if (!active.paused) return active
        // A failing or empty capture keeps the previous picture.
        val frame = runCatching { session?.captureFrame() }.getOrNull() ?: return active
        // The revision bump lets observers see a new capture even if the frame compares equal.
        return active.copy(frame = frame, captureRevision = active.captureRevision + 1)
    }

    // Pause and volume changes reach both audio transports together.
    internal fun transitionAudio(reference: SessionReference, paused: Boolean) {
        pcmTransport.transition(reference, paused, volume)
        mediaTransport.transition(reference, paused, volume)
    }

    /** Tells the application pipeline about a session event; nothing answers when no handler listens. */
    internal suspend fun notify(event: String, active: SessionState.Active, slot: Int) {
        // Without an active handler for "session.<event>", nothing is sent.
        if (!operations.active("session.$event")) return
        // Sends the reference and slot; the fallback answer is JsonNull.
        operations.call(
            "session.$event",
            SessionServiceArguments.args(SessionServiceArguments.reference(active.session), JsonPrimitive(slot)),
        ) { JsonNull }
    }

    // Returns every recorded control, across all owners, to its declared default or 0.0; the toSet
    // means a control held by two owners is reset once.
    internal suspend fun clearNativeInputsLocked() {
        val core = session ?: return
        nativeInputs.values.flatMap { it.keys }.toSet().forEach { (port, control) ->
            val default = core.nativeControls.firstOrNull { it.port == port && it.id == control }?.defaultValue ?: 0.0
            runCatching { core.input(port, control, default) }
        }
        // Records are dropped even when a reset call failed.
        nativeInputs.clear()
    }

    // ---- Pause, volume, presentation ----

    /** Pauses or resumes whatever session runs now. */
    suspend fun setPaused(paused: Boolean) {
        // A null reference applies to whichever session is Active now.
        setPausedNativeWithCallsite(null, paused, "setPaused")
    }

    /** The activity pauses the player when it stops; a session that cannot pause keeps running. */
    fun requestPause(paused: Boolean) {
        // Fire-and-forget: any failure, including no session, is swallowed.
        libraryScope.launch { runCatching { setPaused(paused) } }
    }

    // Resuming is always allowed; pausing is refused while pauseAllowed is false, such as during
    // link play.
    internal suspend fun setPausedNativeWithCallsite(expected: SessionReference?, paused: Boolean, qaCallsite: String) {
        withActive(expected) { active, core ->
            if (active.paused == paused) return@withActive
            if (paused && !active.pauseAllowed) return@withActive
            // The core pauses or resumes before the state changes, so a failure leaves the state
            // as it was.
            setPausedNativeSession(core, paused)
            // Pausing captures a fresh picture so the paused screen matches the core.
            val next = if (paused) refreshPausedFrameLocked(active.copy(paused = true)) else active.copy(paused = false)
            mutable.value = next
            // Audio follows the new pause state for this reference.
            transitionAudio(active.session, paused)
        }
    }

    // The value is clamped first, so -5 becomes 0 and 120 becomes 100.
    suspend fun setVolume(percent: Int) {
        val value = percent.coerceIn(0, 100)
        // Transports, core and state change together under the lock; a core that rejects the
        // volume is ignored.
        mutex.withLock {
            volume = value
            pcmTransport.volume(value)
            mediaTransport.volume(value)
            session?.let { runCatching { it.setVolume(value) } }
            (mutable.value as? SessionState.Active)?.let { mutable.value = it.copy(volume = value) }
        }
        // Persisted outside the lock, after the state already shows the new volume.
        saveVolume(value)
    }

    // True maps to 1 and false to 0.
    fun requestPresentation(reference: SessionReference, operation: PlayerOperation, value: Boolean) =
        requestPresentation(reference, operation, if (value) 1 else 0)

    // Fire-and-forget: failures and stale references are swallowed.
    fun requestPresentation(reference: SessionReference, operation: PlayerOperation, value: Int) {
        libraryScope.launch { runCatching { operate(reference, operation, value) } }
    }

    /**
     * Runs a player operation on [reference] through the application pipeline; false when the
     * session is no longer the active one.
     */
    suspend fun operate(reference: SessionReference, operation: PlayerOperation, value: Int = 0): Boolean {
        // Each player operation maps to a pipeline method name.
        val method = SessionServiceArguments.operation(operation)
        // The pipeline may handle the call; otherwise the local fallback runs operateRequest and
        // wraps its Boolean.
        val result = operations.call(
            method,
            SessionServiceArguments.args(SessionServiceArguments.reference(reference), SessionServiceArguments.value(operation, value)),
        ) { arguments -> JsonPrimitive(operateRequest(arguments, reference, method, "operate")) }
        // Any answer that is not a JsonPrimitive counts as false.
        return (result as? JsonPrimitive)?.boolean ?: false
    }

    internal suspend fun operateNative(
        reference: SessionReference,
        operation: PlayerOperation,
        value: Int,
        qaCallsite: String,
    ): Boolean {
        // Checked without the lock; the locked helpers below check the reference again.
        if (currentReference() != reference) return false
        // PAUSE, RESUME, RESET and SAVE report true once run; only LOAD returns its own result.
        when (operation) {
            PlayerOperation.PAUSE -> setPausedNativeWithCallsite(reference, true, qaCallsite)
            PlayerOperation.RESUME -> setPausedNativeWithCallsite(reference, false, qaCallsite)
            PlayerOperation.RESET -> resetRequestedNative(reference)
            PlayerOperation.SAVE -> saveNative(value, reference)
            // False when the slot holds no readable save.
            PlayerOperation.LOAD -> return restoreNative(value, null, reference)
            // Presentation choices change only the state, apart from screen mode, which also
            // reaches the core.
            PlayerOperation.SELECT_SLOT, PlayerOperation.FULLSCREEN, PlayerOperation.STRETCH, PlayerOperation.SCREEN_MODE ->
                withActive(reference) { active, core ->
                    val presentation = active.presentation ?: PlayerPresentation()
                    val next = when (operation) {
                        PlayerOperation.SELECT_SLOT -> presentation.copy(selectedSlot = value)
                        // Only 1 turns fullscreen or stretch on; for example 2 turns it off.
                        PlayerOperation.FULLSCREEN -> presentation.copy(fullscreen = value == 1)
                        PlayerOperation.STRETCH -> presentation.copy(stretch = value == 1)
                        else -> presentation.copy(screenMode = value)
                    }
                    // The core receives only whether the mode is nonzero, while the state keeps
                    // the raw value; a core failure is ignored.
                    if (operation == PlayerOperation.SCREEN_MODE) runCatching { core.presentation(value != 0) }
                    mutable.value = active.copy(presentation = next)
                }
        }
        // Reached also when a pause was refused because pausing is not allowed.
        return true
    }

    // Resets through the core, then drops stale key input and restarts speed measurement.
    internal suspend fun resetRequestedNative(expected: SessionReference) {
        withActive(expected) { active, core ->
            resetSession(core)
            invalidateKeyboardInputs()
            advanceEmulationSpeedEpochLocked()
            // A paused session shows the reset picture at once; the message is set either way.
            mutable.value = refreshPausedFrameLocked(active).copy(message = "Reiniciado")
        }
    }

    // ---- Save states ----

    /** Saves the running game into [slot]. */
    internal suspend fun saveNative(slot: Int, expected: SessionReference?) {
        // Requires an Active session and, when given, a matching reference.
        withActive(expected) { active, core ->
            check(CoreCapability.SAVE_STATES in active.capabilities) { "save-states-unavailable" }
            // The capture happens before writing, so a failed write leaves no partial slot.
            val captured = core.captureSave()
            // Returns the updated slot list for the state.
            val slots = saveStates.write(active, slot, captured)
            // Uses the latest state in case it changed during the write; the saved slot becomes
            // the selected one.
            mutable.value = (mutable.value as? SessionState.Active ?: active).copy(
                slots = slots,
                message = "Guardado en el slot $slot",
                presentation = (active.presentation ?: PlayerPresentation()).copy(selectedSlot = slot),
            )
            // Handlers hear of the save only after it is written and shown.
            notify("save-written", active, slot)
        }
    }

    /** Loads [slot] into the running game; false when the slot holds no readable save. */
    internal suspend fun restoreNative(slot: Int, expectedGame: GameId?, expected: SessionReference?): Boolean =
        withActive(expected) { active, _ ->
            check(expectedGame == null || active.game.id == expectedGame) { "stale-session" }
            // Wraps the state in a mutable holder so restoreLocked can replace it as it works.
            val current = Ref.ObjectRef<SessionState.Active>().also { it.element = active }
            // Returns whether a readable save was found and loaded.
            restoreLocked(null, current, slot)
        }

    /** The automatic save goes to the reserved automatic slot; false when not saved. */
    internal suspend fun saveAutomaticallyNative(expected: SessionReference): Boolean =
        withActive(null) { active, core ->
            if (!saveStates.canAutosave(active, expected)) return@withActive false
            // Writes to the reserved automatic slot without changing the selected slot.
            val slots = saveStates.write(active, AUTO_SAVE_SLOT, core.captureSave())
            // Only the slot list changes; no message is shown.
            mutable.value = (mutable.value as? SessionState.Active ?: active).copy(slots = slots)
            true
        }

    /** Saves automatically when [reference] still runs; false when nothing was written. */
    suspend fun saveAutomatically(reference: SessionReference): Boolean =
        runCatching { saveAutomaticallyNative(reference) }.getOrDefault(false)

    /** Raw core state, for module checkpoints. */
    suspend fun checkpoint(reference: SessionReference): ByteArray = withActive(reference) { _, core -> core.save() }

    // Input is invalidated before the restore and held module keys are pressed again after it, so
    // the restored core still sees keys that remain held.
    suspend fun restoreCheckpoint(reference: SessionReference, bytes: ByteArray) = withActive(reference) { active, core ->
        invalidateKeyboardInputs()
        // A restore failure throws before input is reapplied or the epoch advances.
        core.restore(bytes)
        reapplyModuleInputLocked()
        // Speed measurement restarts because the restored state breaks frame continuity.
        advanceEmulationSpeedEpochLocked()
        // A paused session shows the restored picture; a running one keeps its state unchanged.
        mutable.value = refreshPausedFrameLocked(active)
    }

    /** A save of the running game with its picture, for artwork. */
    suspend fun captureSaved(reference: SessionReference): CapturedSave = withActive(reference) { _, core -> core.captureSave() }

    // Always captures from the core, even if a frame is already published.
    suspend fun captureFrame(reference: SessionReference): VideoFrame? = withActive(reference) { _, core -> core.captureFrame() }

    /** The picture the player shows: the last frame, or a fresh capture when none came yet. */
    suspend fun captureVisualFrame(reference: SessionReference): VideoFrame? = withActive(reference) { active, core ->
        active.frame?.takeIf { it.hasCompleteArgb() || it.pixels.isNotEmpty() } ?: core.captureFrame()
    }

    // ---- Input ----

    /** A game key from a gamepad or the player, for the running session. */
    fun requestKey(code: Int, pressed: Boolean) {
        // Keys arriving with no Active session are dropped.
        val reference = currentReference() ?: return
        // Queued so key changes reach the core in order.
        keyRequests.send(SessionKeyRequest(reference, code, pressed))
    }

    // Delivers immediately, skipping the queue, and throws when [reference] is stale.
    suspend fun input(reference: SessionReference, code: Int, pressed: Boolean) {
        check(currentReference() == reference) { "stale-session" }
        deliverKeyNative(SessionKeyRequest(reference, code, pressed))
    }

    // Drops the request when the state is not Active, belongs to another reference, or no core is
    // live.
    internal suspend fun deliverKeyNative(request: SessionKeyRequest) {
        mutex.withLock {
            val active = mutable.value as? SessionState.Active ?: return
            if (active.session != request.reference) return
            val core = session ?: return
            // Updates the key record and returns only the codes whose pressed state changed.
            val changed = keys.update(request)
            // In a synchronized match the frame loop hands local keys to the link instead.
            if (synchronizedConsole?.link == null) changed.forEach { code -> releaseTouchKey(core, code) }
        }
    }

    // The touch record is released first, even when the session is gone or has changed, so it
    // never keeps stale keys.
    internal suspend fun releaseTouchKeys(context: TouchControlContext) {
        mutex.withLock {
            val released = keys.releaseTouch(context)
            val core = session ?: return
            // For a stale reference only the record changes; the core is not touched.
            if (currentReference() != context.reference) return
            released.forEach { releaseTouchKey(core, it) }
        }
    }

    // Requests from an old epoch or reference are ignored, as are sessions with no keyboard port.
    internal suspend fun deliverKeyboardInput(request: SessionKeyboardRequest) {
        mutex.withLock {
            if (!keyboardInputs.accepts(request) || currentReference() != request.reference) return
            val port = session?.keyboardPort ?: return
            // A release clears keys for the request's source; otherwise that source's pressed set
            // is replaced.
            if (request.release) port.release(request.source) else port.setPressed(request.source, request.keys)
        }
    }

    // Tags the request with the Active session's current keyboard epoch.
    fun requestKeyboard(keys: Set<CoreKeyboardKey>) {
        // Ignored when nothing is Active.
        val active = mutable.value as? SessionState.Active ?: return
        keyboardInputs.request(active.session, active.keyboardEpoch, keys)
    }

    /** A touch-control event from the player's overlay. */
    fun requestTouchControl(event: TouchControlEvent) {
        // Stick movement bypasses the router and goes straight to the core, under the lock, only
        // while its touch context is still active for this session.
        if (event is TouchControlEvent.PrimaryStick) {
            libraryScope.launch {
                mutex.withLock {
                    if (currentReference() == event.context.reference && event.context.isActive) {
                        runCatching { session?.primaryStick(event.x, event.y) }
                    }
                }
            }
            // Stick events never reach the touch router.
            return
        }
        // All other touch events go through the router, which turns them into key or keyboard
        // requests.
        touchRouter.submit(event)
    }

    /** A touch on the game screen, in the core's coordinates. */
    fun requestTouch(x: Int, y: Int, pressed: Boolean) {
        // Fire-and-forget; failures are swallowed.
        libraryScope.launch { runCatching { touch(x, y, pressed) } }
    }

    // Applies to whichever session is Active.
    suspend fun touch(x: Int, y: Int, pressed: Boolean) = touchNative(null, x, y, pressed)

    internal suspend fun touchNative(expected: SessionReference?, x: Int, y: Int, pressed: Boolean) {
        // The core receives the coordinates as given.
        withActive(expected) { _, core -> core.applyTouch(x, y, pressed) }
    }

    // Inputs sent while paused are dropped and not recorded.
    suspend fun nativeInput(reference: SessionReference, owner: String, port: String, control: String, value: Double) {
        withActive(reference) { active, core ->
            if (active.paused) return@withActive
            // Applied before being recorded, so a rejected input is not remembered for release.
            core.input(port, control, value)
            // Recording replaces the owner's previous value for the same port and control.
            nativeInputs.getOrPut(owner) { mutableMapOf() }[port to control] = value
        }
    }

    // Fire-and-forget; a stale reference or core failure is swallowed.
    fun requestNativeInput(reference: SessionReference, owner: String, port: String, control: String, value: Double) {
        libraryScope.launch { runCatching { nativeInput(reference, owner, port, control, value) } }
    }

    /** Returns every control [owner] moved to its default value. */
    suspend fun releaseNativeInput(owner: String) = mutex.withLock {
        // An owner with no record does nothing.
        val held = nativeInputs.remove(owner) ?: return@withLock
        // With no live core the record is still dropped.
        val core = session ?: return@withLock
        held.keys.forEach { (port, control) ->
            val default = core.nativeControls.firstOrNull { it.port == port && it.id == control }?.defaultValue ?: 0.0
            // Each control returns to its declared default, or 0.0 when undeclared; a failing call
            // does not stop the rest.
            runCatching { core.input(port, control, default) }
        }
    }

    // The reference is checked outside the lock, before the release takes it.
    fun requestReleaseNativeInput(owner: String, reference: SessionReference) {
        libraryScope.launch { if (currentReference() == reference) runCatching { releaseNativeInput(owner) } }
    }

    suspend fun engineOptions(reference: SessionReference): Map<String, String> =
        withActive(reference) { _, core -> core.nativeOptionValues }

    // Unknown option ids throw "engine-option-unavailable".
    suspend fun engineOption(reference: SessionReference, id: String, value: String) = withActive(reference) { active, core ->
        val option = core.nativeOptions.firstOrNull { it.id == id } ?: error("engine-option-unavailable")
        // Validation runs before the core sees the value, so an invalid value changes nothing.
        validateNativeOption(option, value)
        core.option(id, value)
        // The state rereads all values from the core, which may adjust options beyond the one set.
        mutable.value = active.copy(engineOptions = core.nativeOptionValues)
    }

    // ---- Media, probes and ports ----

    suspend fun nativeMedia(reference: SessionReference): List<NativeMediaSlot> = withActive(reference) { _, core -> core.media() }

    // The core switches the media slot to another content id.
    suspend fun changeNativeMedia(reference: SessionReference, slot: String, contentId: String) =
        withActive(reference) { _, core -> core.changeMedia(slot, contentId) }

    // The core receives the new media bytes for the slot.
    suspend fun replaceNativeMedia(reference: SessionReference, slot: String, bytes: ByteArray) =
        withActive(reference) { _, core -> core.replaceMedia(slot, bytes) }

    // Passes the operation and payload to the core and returns its text answer.
    suspend fun probe(reference: SessionReference, operation: String, payload: String): String =
        withActive(reference) { _, core -> core.probe(operation, payload) }

    /** The user's answer to a runtime request (a movie played or skipped, a text prompt). */
    suspend fun answer(value: RuntimeAnswer) = withActive(null) { _, core -> sendAnswer(core, value) }

    // [action] runs while the session is locked.
    suspend fun <T> camera(reference: SessionReference, action: suspend (CoreCameraPort) -> T): T =
        withActive(reference) { _, core -> action(core.cameraPort) }

    // [action] runs with the graphics port as receiver, under the lock.
    suspend fun <T> graphics(reference: SessionReference, action: suspend CoreGraphicsPort.() -> T): T =
        withActive(reference) { _, core -> core.graphicsPort.action() }

    /** Adds or replaces the shader [owner] draws over the game. */
    suspend fun shader(reference: SessionReference, shader: GameShader?, owner: String, id: String) = withActive(reference) { active, _ ->
        val others = active.graphicsShaders.filterNot { it.owner == owner && it.id == id }
        // Shaders are keyed by owner and id: a match is replaced and moved to the end, and a null
        // shader only removes it.
        mutable.value = active.copy(graphicsShaders = if (shader == null) others else others + shader)
    }

    // Removes all of [owner]'s shaders from whatever session is Active, without a reference check.
    suspend fun releaseGraphicsShaders(owner: String) = mutex.withLock {
        // Nothing happens when no session is Active.
        val active = mutable.value as? SessionState.Active ?: return@withLock
        mutable.value = active.copy(graphicsShaders = active.graphicsShaders.filterNot { it.owner == owner })
    }

    // The core reports what its timeline supports.
    suspend fun timelineCapabilities(reference: SessionReference): CoreTimelineCapabilities =
        withActive(reference) { _, core -> core.timelinePort.capabilities() }

    /**
     * Runs [action] on [identity]'s handle to the session timeline while the session is locked;
     * pictures the timeline moves to become the session's frame.
     */
    internal suspend fun <T> timeline(
        reference: SessionReference,
        identity: String,
        romSha256: String?,
        granted: () -> Boolean,
        action: suspend (CoreTimeline, CoreTimelinePort, SessionTimeline) -> T,
    ): T = withActive(reference) { active, core ->
        val show: (VideoFrame) -> Unit = { picture ->
            mutable.update { current -> if (current is SessionState.Active && current.session == reference) current.copy(frame = picture) else current }
        }
        // The handle starts from the state's current frame number; its show callback may run
        // later, and updates the frame only while this reference is still Active.
        val handle = CoreTimeline(timelineState, core.timelinePort, reference, identity, active.frameNumber, romSha256, granted, show)
        // The handle, port and shared timeline state are used under the session lock.
        action(handle, core.timelinePort, timelineState)
    }

    /** Ends [identity]'s timeline, if it holds the session timeline. */
    suspend fun releaseTimeline(identity: String) = mutex.withLock {
        // Another identity's timeline is left alone.
        if (timelineState.owner == identity) timelineState.clear()
    }

    // ---- Local link and shared console ----

    suspend fun localLinkSpec(reference: SessionReference): LocalLinkSpec? = withActive(reference) { _, core -> core.localLink?.spec }

    // Throws "local-link-unavailable" when the core has no local link.
    suspend fun localLinkStatus(reference: SessionReference): String =
        withActive(reference) { _, core -> (core.localLink ?: error("local-link-unavailable")).status() }

    /** Pauses the game so its state can be exported to the peer. */
    suspend fun prepareLocalLinkPlay(reference: SessionReference): ByteArray = withActive(reference) { active, core ->
        val link = core.localLink ?: error("local-link-unavailable")
        // The core pauses only if it was running; the state is marked paused either way.
        if (!active.paused) setPausedNativeSession(core, true)
        mutable.value = active.copy(paused = true)
        // Exported after pausing so the peer receives a state that no longer advances.
        link.exportState()
    }

    suspend fun beginLocalLinkPlay(reference: SessionReference, start: LocalLinkStart) = withActive(reference) { active, core ->
        (core.localLink ?: error("local-link-unavailable")).beginTemporary(start)
        // The core resumes after the temporary link starts.
        setPausedNativeSession(core, false)
        // Pausing is blocked during link play, so setPaused(true) has no effect until it ends.
        mutable.value = active.copy(paused = false, localLinkPlay = true, pauseAllowed = false)
        // Audio resumes together with the game.
        transitionAudio(active.session, false)
    }

    /** Ends link play; true when the game may keep running alone. */
    suspend fun endLocalLinkPlay(reference: SessionReference, preserveProgress: Boolean = false): Boolean =
        withActive(reference) { active, core ->
            val link = core.localLink ?: error("local-link-unavailable")
            // Short-circuits: continueWithoutPeer is called only when progress should be kept.
            val alone = preserveProgress && link.continueWithoutPeer()
            // Without continuing alone, the temporary link ends.
            if (!alone) link.endTemporary()
            // Pausing is allowed again whichever way the link ended.
            mutable.value = active.copy(localLinkPlay = false, pauseAllowed = true)
            // True when the game continues alone with its link progress.
            alone
        }

    // Null when the core has no shared console.
    suspend fun sharedConsoleSpec(reference: SessionReference): SharedConsoleSpec? =
        withActive(reference) { _, core -> core.sharedConsole?.spec }

    suspend fun beginSharedConsolePlay(reference: SessionReference, guestCard: ByteArray) = withActive(reference) { active, core ->
        (core.sharedConsole ?: error("shared-console-unavailable")).beginTemporary(guestCard)
        // Marks shared play so guest input is accepted.
        mutable.value = active.copy(sharedConsolePlay = true)
    }

    /** Sets the keys a guest [owner] holds on player 2; false when the session no longer plays shared. */
    suspend fun sharedConsoleInput(reference: SessionReference, owner: String, codes: Set<Int>): Boolean = mutex.withLock {
        // Any mismatch returns false instead of throwing, so guests can stop sending.
        val active = mutable.value as? SessionState.Active ?: return@withLock false
        val core = session ?: return@withLock false
        // Input counts only for the current reference while shared play is on.
        if (active.session != reference || !active.sharedConsolePlay) return@withLock false
        // Only codes the shared console declares are allowed.
        val allowed = core.sharedConsole?.spec?.inputCodes ?: return@withLock false
        // The owner is remembered even when its keys are all released.
        sharedConsoleOwners += owner
        // While paused the guest's keys are all released; otherwise disallowed codes are dropped,
        // so {1, 5, 9} with allowed {1, 9} keeps {1, 9}.
        val pressed = if (active.paused) emptySet() else codes.filterTo(mutableSetOf()) { it in allowed }
        // Only changed keys are sent, on port 1 (player 2).
        keys.setSharedConsole(owner, pressed).forEach { (code, down) -> core.key(1, code, down) }
        true
    }

    // [force] ends the play even if the state no longer shows shared play.
    suspend fun endSharedConsolePlay(reference: SessionReference, force: Boolean = false) = mutex.withLock {
        val active = mutable.value as? SessionState.Active ?: return@withLock
        // A different reference is never ended.
        if (active.session != reference || (!active.sharedConsolePlay && !force)) return@withLock
        val core = session ?: return@withLock
        // Each guest's keys are released on port 1; a failing key does not stop the rest.
        sharedConsoleOwners.toList().forEach { owner ->
            keys.setSharedConsole(owner, emptySet()).forEach { (code, down) -> runCatching { core.key(1, code, down) } }
        }
        sharedConsoleOwners.clear()
        // The temporary shared console ends after every guest key is released.
        core.sharedConsole?.endTemporary()
        mutable.value = active.copy(sharedConsolePlay = false)
    }

    // Throws "shared-console-unavailable" when the core has none.
    suspend fun exportSharedConsoleCard(reference: SessionReference, slot: Int): ByteArray =
        withActive(reference) { _, core -> (core.sharedConsole ?: error("shared-console-unavailable")).exportCard(slot) }

    // False when the core has no shared console or it cannot run synchronized.
    suspend fun synchronizedConsoleSupported(reference: SessionReference): Boolean =
        withActive(reference) { _, core -> core.sharedConsole?.synchronizedPlay == true }

    // ---- Synchronized console (online play where both devices run the same console) ----

    /** What this side brings to a synchronized match: its refresh rate, its state and its first card. */
    class SynchronizedConsoleOffer(val refreshHz: Int, val state: ByteArray, val card: ByteArray)

    /** A synchronized match on one session; [link] feeds both pads once the match runs. */
    class SynchronizedConsole(val reference: SessionReference) {
        /**
         * Volatile because the frame loop reads it without the mutex; a non-null link makes the
         * loop advance through the match.
         */
        @Volatile var link: SharedConsoleFrameLink? = null
        /**
         * Set only after beginSynchronized succeeds; runSynchronizedConsole requires it.
         */
        var mounted = false
        /**
         * Pads applied last, so each new frame sends only the differences.
         */
        private var pads = SharedConsolePads(emptySet(), emptySet())

        /** Applies the next frame's pads; false while the other side's input has not arrived. */
        internal suspend fun advance(core: CoreSession, local: Set<Int>): Boolean {
            // Without a link or the next pads, the frame is not run.
            val next = link?.next(local) ?: return false
            apply(core, next)
            return true
        }

        /**
         * Releases keys no longer held and presses new ones, port 0 then port 1; for example {A,
         * B} to {B, C} releases A and presses C.
         */
        internal suspend fun apply(core: CoreSession, next: SharedConsolePads) {
            (pads.first - next.first).forEach { core.key(0, it, false) }
            (next.first - pads.first).forEach { core.key(0, it, true) }
            (pads.second - next.second).forEach { core.key(1, it, false) }
            (next.second - pads.second).forEach { core.key(1, it, true) }
            // Remembered so the next frame compares against it.
            pads = next
        }
    }

    /** Freezes the session and returns what the match needs from this side. */
    suspend fun prepareSynchronizedConsole(reference: SessionReference, host: Boolean): SynchronizedConsoleOffer =
        withActive(reference) { active, core ->
            val console = core.sharedConsole?.takeIf { it.synchronizedPlay } ?: error("shared-console-sync-unavailable")
            // Refuses a second match or a session already in shared play.
            check(synchronizedConsole == null && !active.sharedConsolePlay) { "La partida ya está compartida." }
            // Pausing stops the frame loop and pause changes are blocked until the match ends.
            mutable.value = active.copy(paused = true, pauseAllowed = false)
            // Created before the offer returns, so mount and run can find it by reference.
            synchronizedConsole = SynchronizedConsole(reference)
            // Uses the last published frame, or captures one.
            val frame = active.frame ?: core.captureFrame()
            // Refresh rate is one second divided by the frame duration, at least 1 ns; 16_666_667
            // ns gives 59 after integer division.
            val refresh = (1_000_000_000L / (frame?.frameDurationNanos ?: DEFAULT_FRAME_DURATION_NANOS).coerceAtLeast(1)).toInt()
            // Only the host sends its state; a guest sends an empty array. Both send the card from
            // slot 0.
            SynchronizedConsoleOffer(refresh, if (host) core.save() else ByteArray(0), console.exportCard(0))
        }

    /** Loads the agreed state and cards; a failure brings the session back as it was. */
    suspend fun mountSynchronizedConsole(reference: SessionReference, start: SharedConsoleStart) =
        withActive(reference) { _, core ->
            val console = synchronizedConsole?.takeIf { it.reference == reference } ?: error("synchronized-console-unavailable")
            // A failed mount hands the error and console to finishSynchronizedConsoleMount before
            // rethrowing.
            try {
                (core.sharedConsole ?: error("shared-console-unavailable")).beginSynchronized(start)
                // Marked mounted only after the console accepts the agreed start.
                console.mounted = true
            } catch (error: Throwable) {
                finishSynchronizedConsoleMount(error, console, core)
                throw error
            }
        }

    /** Starts the frames of the match; each one waits for [link]. */
    suspend fun runSynchronizedConsole(reference: SessionReference, link: SharedConsoleFrameLink) =
        withActive(reference) { active, _ ->
            val console = synchronizedConsole?.takeIf { it.reference == reference && it.mounted } ?: error("synchronized-console-unavailable")
            // From here the frame loop waits on the link for each frame's pads.
            console.link = link
            // Unpausing starts the match frames; shared play is marked on.
            mutable.value = active.copy(paused = false, sharedConsolePlay = true)
        }

    /** Ends the match and brings back this side's own game; [error] is why it ended, if it failed. */
    suspend fun endSynchronizedConsole(reference: SessionReference, error: String?) = mutex.withLock {
        // Another reference's match, or none, is left alone.
        val console = synchronizedConsole?.takeIf { it.reference == reference } ?: return@withLock
        // No live core means only the match record is dropped.
        val core = session
        if (core == null) {
            synchronizedConsole = null
            return@withLock
        }
        // Only a mounted match has a temporary console to end.
        if (console.mounted) core.sharedConsole?.endTemporary()
        // Pads are released and the state resumes before any error message is shown.
        restoreSynchronizedConsoleLocked(console, core)
        (mutable.value as? SessionState.Active)?.let { active -> if (error != null) mutable.value = active.copy(message = error) }
    }

    // Caller holds the mutex.
    internal suspend fun restoreSynchronizedConsoleLocked(console: SynchronizedConsole, target: CoreSession) {
        // Cleared only if it is still the current match.
        if (synchronizedConsole === console) synchronizedConsole = null
        // Dropping the link first makes the frame loop stop waiting on the peer.
        console.link = null
        console.mounted = false
        // Applying empty pads releases every key the match still held on both ports.
        console.apply(target, SharedConsolePads(emptySet(), emptySet()))
        // The state resumes and pausing is allowed again only when it still belongs to the match's
        // reference.
        val active = mutable.value as? SessionState.Active ?: return
        if (active.session == console.reference) mutable.value = active.copy(paused = false, pauseAllowed = true, sharedConsolePlay = false)
    }
}
