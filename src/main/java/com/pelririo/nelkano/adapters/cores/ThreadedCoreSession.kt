/*
 * Wraps an EngineBackend so that every engine call runs on a single dispatcher, either owned by
 * the session or passed in by the caller. Each public operation switches to that dispatcher,
 * checks that the session is not closed, and then calls the engine. The paused flag filters input
 * so that presses are dropped and releases still reach the engine. Frames can be timed by an
 * optional HostFrameWaits recorder, which the diagnostic probes start and stop. close persists
 * battery data, releases inputs, closes the engine and, if owned, the thread, collecting every
 * failure into one exception.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.BatterySaveFailure
import com.pelririo.nelkano.domain.CapturedSave
import com.pelririo.nelkano.domain.CoreCameraPort
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreFrameRule
import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreKeyboardPort
import com.pelririo.nelkano.domain.CoreLocalLink
import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryWatch
import com.pelririo.nelkano.domain.CoreMemoryWrite
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.CoreSharedConsole
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.FrameBudget
import com.pelririo.nelkano.domain.GameCubePad
import com.pelririo.nelkano.domain.GameTextInput
import com.pelririo.nelkano.domain.MAX_SESSION_MEDIA_BYTES
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.RealtimePcmSource
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Cada `CoreSession` crea o recibe su propio ejecutor single-thread y toda
 * operación del motor se ejecuta en ese `ExecutorCoroutineDispatcher`.
 */
class ThreadedCoreSession internal constructor(
    internal val engine: EngineBackend,
    internal val thread: ExecutorCoroutineDispatcher,
    private val persist: suspend (ByteArray) -> Unit,
    private val ownsThread: Boolean,
) : CoreSession {
    /**
     * A random UUID makes each session's reference unique, and the second value is always 1.
     */
    override val reference = SessionReference(UUID.randomUUID().toString(), 1)

    override val realtimePcmSource: RealtimePcmSource? = engine.realtimePcmSource
    private val backendKeyboard = engine.keyboardPort
    /**
     * Wraps the backend keyboard only when the engine has one. releaseInputs calls release on the
     * raw backendKeyboard kept above.
     */
    override val keyboardPort: CoreKeyboardPort? = backendKeyboard?.let {
        ThreadedCoreSessionKeyboardPort(it, this)
    }

    /**
     * Callers get the session thread as their frame context only when the engine allows it.
     * Otherwise they get an empty context and keep their own.
     */
    override val frameContext: CoroutineContext =
        if (engine.ownerFrameContextAllowed) thread else EmptyCoroutineContext

    override val capabilities: Set<CoreCapability>
        get() = engine.capabilities

    override val supportsGameCubePads: Boolean = engine.supportsGameCubePads

    override val cameraPort = object : CoreCameraPort {
        override suspend fun capabilities() = cameraCapabilities()
        override suspend fun deliver(port: String, image: VideoScreen?) = deliverCameraImage(port, image)
    }

    /**
     * Every timeline call is delegated to ThreadedTimelinePort except validate, which is moved
     * onto the session thread here.
     */
    override val timelinePort = object : CoreTimelinePort by ThreadedTimelinePort(this) {
        override suspend fun validate(bytes: ByteArray) = withContext(thread) { validateTimeline(bytes) }
    }

    override val graphicsPort = object : CoreGraphicsPort {
        override suspend fun capabilities() = graphicsCapabilities()
        override suspend fun resolutionScale(scale: Int) = setGraphicsResolutionScale(scale)
        override suspend fun textureIds() = graphicsTextureIds()
        override suspend fun replaceTexture(id: String, image: VideoScreen?) = replaceGraphicsTexture(id, image)
    }
    override val localLink: CoreLocalLink? = engine.localLink?.let { ThreadedLocalLink(it, this) }
    override val sharedConsole: CoreSharedConsole? = engine.sharedConsole?.let { ThreadedSharedConsole(it, this) }
    override val modPort = object : CoreModPort {
        override suspend fun capabilities() = withContext(thread) { modPortCapabilities() }
        override suspend fun readMemory(ranges: List<CoreMemoryRange>) =
            withContext(thread) { modPortReadMemory(ranges) }
        override suspend fun writeMemory(writes: List<CoreMemoryWrite>) =
            withContext(thread) { modPortWriteMemory(writes) }
        override suspend fun installRule(rule: CoreFrameRule) =
            withContext(thread) { modPortInstallRule(rule) }
        override suspend fun removeRule(id: String) = withContext(thread) { modPortRemoveRule(id) }
        override suspend fun observe(watch: CoreMemoryWatch) = withContext(thread) { modPortObserve(watch) }
        override suspend fun unobserve(id: String) = withContext(thread) { modPortUnobserve(id) }
        override suspend fun takeChanges(ids: List<String>) = withContext(thread) { modPortTakeChanges(ids) }
    }

    internal var closed = false
    internal var paused = false
    /**
     * Volatile because frame() reads it off the session thread, while probe and close write it on
     * that thread. lastHostWaits is only touched on the thread.
     */
    @Volatile private var hostWaits: HostFrameWaits? = null
    private var lastHostWaits: HostFrameWaits? = null
    override suspend fun gameCubePads(pads: List<GameCubePad>) = withContext(thread) {
        check(!closed)
        // While paused, each pad is replaced by its neutral() value, so no held state reaches the
        // engine.
        engine.gameCubePads(if (paused) pads.map { it.neutral() } else pads)
    }
    override suspend fun media(): List<NativeMediaSlot> = withContext(thread) {
        check(!closed)
        engine.media()
    }
    override suspend fun changeMedia(
        slot: String,
        contentId: String,
    ) = withContext(thread) {
        check(!closed)
        engine.changeMedia(slot, contentId)
    }

    override suspend fun replaceMedia(
        slot: String,
        bytes: ByteArray,
    ) {
        // Empty arrays and arrays above MAX_SESSION_MEDIA_BYTES are rejected before any thread
        // switch.
        require(bytes.size in 1..MAX_SESSION_MEDIA_BYTES) { "Imagen de disco demasiado grande o vacía" }
        // Copying first means later changes to the caller's array cannot reach the engine while
        // the switch to the thread is pending.
        val owned = bytes.copyOf()
        withContext(thread) {
            check(!closed)
            engine.replaceMedia(slot, owned)
        }
    }
    override suspend fun frame(): VideoFrame = frame(FrameBudget())
    override suspend fun frame(budget: FrameBudget): VideoFrame {
        // With no recorder installed, the frame is produced directly without any timing.
        val waits = hostWaits ?: return withContext(thread) {
            check(!closed)
            engine.frame(!paused, budget)
        }
        // The recorder may decline a frame through begin(). That frame then takes the untimed
        // path, and neither complete nor failed is called.
        if (!waits.begin()) {
            return withContext(thread) {
                check(!closed)
                engine.frame(!paused, budget)
            }
        }
        // Timestamps taken inside the session thread go back through Ref holders. complete
        // receives submitted, entered, engine-started, engine-ended and returned times, in that
        // order; failed() replaces complete on any error.
        val requestedNs = System.nanoTime()
        val entered = Ref.LongRef()
        val engineStarted = Ref.LongRef()
        val engineEnded = Ref.LongRef()
        return try {
            val image = withContext(thread) {
                frameOnce(entered, engineStarted, engineEnded, budget)
            }
            val delivered = System.nanoTime()
            waits.complete(requestedNs, entered.element, engineStarted.element,
                engineEnded.element, delivered)
            image
        } catch (error: Throwable) {
            // Every failure, cancellation included, is reported to the recorder before it is
            // rethrown.
            waits.failed()
            throw error
        }
    }
    override suspend fun key(code: Int, pressed: Boolean) = key(0, code, pressed)
    override suspend fun key(player: Int, code: Int, pressed: Boolean) = withContext(thread) {
        check(!closed)
        // Only players 0 and 1 are accepted, which matches the two players cleared by
        // releaseInputs.
        require(player in 0..1)
        // While paused, presses are dropped but releases pass. For example, key(0, 5, false) still
        // reaches the engine, so a key held before pause can be let go.
        if (!paused || !pressed) engine.key(player, code, pressed)
    }
    override suspend fun probe(operation: String, payload: String): String = withContext(thread) {
        check(!closed)
        // These two operations fail unless pause() has already run.
        if (operation == "qa.psp.capacity" || operation == "qa.psp.replay.prepare") {
            check(paused) { "PSP QA capacity/replay requires paused session" }
        }
        if (operation == "qa.host-waits.start" || operation == "qa.host-waits.read" ||
            operation == "qa.host-waits.stop"
        ) {
            check(engine.diagnosticHostWaitsAllowed) { "debug-host-waits-unavailable" }
            // Whitespace is stripped, and the rest must be exactly "{}". So " { }\n" passes and
            // "{\"a\":1}" fails.
            require(payload.filterNot {
                it == ' ' || it == '\t' || it == '\r' || it == '\n'
            } == "{}") { "host-waits-requires-empty-object" }
            when (operation) {
                "qa.host-waits.start" -> {
                    // The active recorder is cleared before the old one is stopped, so frame()
                    // stops using it. The new one is published last, after lastHostWaits points to
                    // it.
                    hostWaits = null
                    lastHostWaits?.stop()
                    val started = HostFrameWaits()
                    lastHostWaits = started
                    hostWaits = started
                    started.snapshot().toString()
                }
                "qa.host-waits.stop" -> {
                    hostWaits = null
                    // The stopped recorder stays in lastHostWaits so that "read" still returns its
                    // data. When none was ever started, a fresh HostFrameWaits(false) supplies the
                    // snapshot.
                    lastHostWaits?.stop()
                    (lastHostWaits ?: HostFrameWaits(false)).snapshot().toString()
                }
                else -> (lastHostWaits ?: HostFrameWaits(false)).snapshot().toString()
            }
        } else {
            // Any other operation is forwarded to the engine unchanged.
            engine.probe(operation, payload)
        }
    }
    override suspend fun diagnostic(): String = withContext(thread) {
        check(!closed)
        engine.diagnostic()
    }
    override suspend fun presentation(composed: Boolean) = withContext(thread) {
        check(!closed)
        engine.presentation(composed)
    }
    override suspend fun textInput(value: GameTextInput) = withContext(thread) {
        check(!closed)
        // Unlike key and touch, text input has no release case and is dropped entirely while
        // paused.
        if (!paused) engine.textInput(value)
    }
    override suspend fun answer(value: RuntimeAnswer) = withContext(thread) {
        check(!closed)
        engine.answer(value)
    }
    override suspend fun touch(x: Int, y: Int, pressed: Boolean) = withContext(thread) {
        check(!closed)
        // While paused, only releases pass, as with keys.
        if (!paused || !pressed) engine.touch(x, y, pressed)
    }
    override suspend fun primaryStick(x: Float, y: Float) = withContext(thread) {
        check(!closed)
        // While paused, only a centred stick (0, 0) passes, so a tilted stick can return to rest.
        if (!paused || (x == 0f && y == 0f)) engine.primaryStick(x, y)
    }
    override suspend fun pause() = withContext(thread) {
        check(!closed)
        // The earlier state is kept so a failure can undo the pause only when this call was the
        // one that set it.
        val wasPaused = paused
        paused = true
        try {
            engine.setPaused(true)
            engine.battery()?.let { persist(it) }
            releaseInputs()
        } catch (error: Throwable) {
            // If the session was already paused, the failure leaves it paused. Otherwise the
            // engine is unpaused, and the flag is cleared only once that succeeds.
            if (!wasPaused) {
                try {
                    engine.setPaused(false)
                    paused = false
                } catch (restore: Throwable) {
                    // An error from unpausing is attached to the original error rather than
                    // replacing it.
                    if (restore !== error) error.addSuppressed(restore)
                }
            }
            throw error
        }
    }
    override suspend fun resume() = withContext(thread) {
        check(!closed)
        // The engine is unpaused before the flag. If setPaused throws, the session stays marked as
        // paused.
        engine.setPaused(false)
        paused = false
    }
    override suspend fun reset() = withContext(thread) {
        check(!closed)
        engine.reset()
        // Clearing inputs after reset, and after restore below, keeps keys held before the call
        // from staying pressed in the new engine state.
        releaseInputs()
    }
    override suspend fun captureFrame(): VideoFrame? = withContext(thread) {
        check(!closed)
        engine.captureFrame()
    }
    override suspend fun captureSave(): CapturedSave = withContext(thread) {
        check(!closed)
        val bytes = engine.save()
        // A failed save propagates. A failed frame capture (any Exception) only drops the
        // thumbnail to null, so the save bytes are still returned.
        val frame = try {
            engine.captureFrame()
        } catch (cause: Exception) {
            null
        }
        CapturedSave(bytes, frame)
    }
    override suspend fun save(): ByteArray = withContext(thread) {
        check(!closed)
        engine.save()
    }
    override suspend fun restore(bytes: ByteArray) = withContext(thread) {
        check(!closed)
        engine.restore(bytes)
        releaseInputs()
    }

    private suspend fun releaseInputs() {
        for (player in 0 until 2) {
            // 41 key codes for each of the 2 players gives 82 key-up calls, whether or not a key
            // was down.
            for (code in 0..40) engine.key(player, code, false)
        }
        engine.releaseGameCubePads()
        engine.touch(0, 0, false)
        backendKeyboard?.release()
    }

    private val closing = AtomicBoolean(false)

    override suspend fun close() {
        // Only the first caller runs the shutdown. Later callers return at once, without waiting
        // for it to finish.
        if (!closing.compareAndSet(false, true)) return
        var failure: Throwable? = null
        fun remember(error: Throwable) {
            // The first error is kept and thrown. Every later, distinct error is added to it as
            // suppressed.
            failure = failure?.also { if (it !== error) it.addSuppressed(error) } ?: error
        }
        try {
            // NonCancellable lets the shutdown run even if the caller is cancelled. Setting closed
            // here makes every later operation fail its check.
            withContext(NonCancellable + thread) {
                closed = true
                hostWaits = null
                lastHostWaits?.stop()
                lastHostWaits = null
                try {
                    // Ninguna interrupción del host termina la sesión sin dar al
                    // core la oportunidad de persistir SRAM.
                    engine.battery()?.let { persist(it) }
                } catch (error: Throwable) {
                    // A cancellation passes through unchanged. Any other battery error is wrapped
                    // as BatterySaveFailure.
                    remember(if (error is CancellationException) {
                        error
                    } else {
                        BatterySaveFailure(error)
                    })
                }
                // Each step has its own try, so a failed battery save still releases inputs and
                // closes the engine.
                try { releaseInputs() } catch (error: Throwable) { remember(error) }
                try { engine.close() } catch (error: Throwable) { remember(error) }
            }
        } catch (error: Throwable) {
            remember(error)
        }
        // La liberación nativa es autoritativa aun si el trabajo normal se
        // canceló. En modo dispatcher exterior se conserva el contexto ajeno.
        if (ownsThread) try { thread.close() } catch (error: Throwable) { remember(error) }
        // When a dispatcher was passed in, it is left open for its owner, and only the collected
        // failure is thrown.
        failure?.let { throw it }
    }

    companion object {
        suspend fun open(
            name: String,
            persist: suspend (ByteArray) -> Unit = {},
            dispatcher: ExecutorCoroutineDispatcher? = null,
            create: () -> EngineBackend,
        ): CoreSession {
            // The session owns the thread only when no dispatcher is supplied. In that case it
            // creates a single-thread executor named "Nelkano-" followed by name.
            val ownsThread = dispatcher == null
            val thread = dispatcher ?: Executors.newSingleThreadExecutor {
                Thread(it, "Nelkano-$name")
            }.asCoroutineDispatcher()
            // The holder lets the catch block see an engine that was created before the session
            // constructor threw.
            val engine = Ref.ObjectRef<EngineBackend>()
            return try {
                withContext(thread) {
                    engine.element = create()
                    // The engine is created, and the session built, on the thread that will run
                    // all of its calls.
                    ThreadedCoreSession(engine.element!!, thread, persist, ownsThread)
                }
            } catch (error: Throwable) {
                val created = engine.element
                // If create() itself threw, the holder is still null and only the thread is
                // closed.
                if (created != null) {
                    try {
                        withContext(NonCancellable + thread) {
                            created.close()
                        }
                    } catch (cleanup: Throwable) {
                        if (cleanup !== error) error.addSuppressed(cleanup)
                    }
                }
                // A caller's dispatcher is never closed here, even on failure.
                if (ownsThread) thread.close()
                throw error
            }
        }
    }
}
