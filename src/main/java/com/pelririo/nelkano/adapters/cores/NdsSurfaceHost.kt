/*
 * Hosts a SurfaceView that a native NDS core presents into, and turns touches on it into
 * touch-screen input for a CoreSession. All mutable state is guarded by gate: surface callbacks,
 * layout changes from AndroidRuntimeViews, touch events and the public setters each take the lock,
 * drop any held touch, and where needed bump generation and push enabled, portrait and mode to the
 * native handle through configureLocked. Until attach supplies a nonzero handle, bind and
 * configureLocked make no native calls. close clears the native surface, unregisters the view and
 * cancels the input coroutines; after it most calls return early, while attach and inputs fail
 * their checks.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.pelririo.nelkano.adapters.nativebridge.NdsNative
import com.pelririo.nelkano.domain.CoreSession
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NdsSurfaceHost private constructor(
    private val view: SurfaceView
) {
    /**
     * Key under which the view and its layout callback are registered in AndroidRuntimeViews;
     * close removes it.
     */
    val id = UUID.randomUUID().toString()
    val debuggable = view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    private val gate = Any()
    /**
     * SupervisorJob keeps one failed touch send from cancelling the others; close cancels the
     * whole scope.
     */
    private val inputScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    var ready = false
        private set

    @Volatile
    var generation = 0L
        private set

    /**
     * Zero means no native handle; set once by attach and reset by close.
     */
    private var handle = 0L
    private var enabled = false
    private var paused = false
    private var closed = false
    private var portrait = true
    private var mode = 0
    private var input: NdsSurfaceInput? = null
    private var inputSession: CoreSession? = null
    /**
     * The single pointer being tracked, or INVALID_POINTER_ID when no touch is held.
     */
    private var pointerId = MotionEvent.INVALID_POINTER_ID

    init {
        AndroidRuntimeViews.put(id, view)
        AndroidRuntimeViews.configure(id) { reference ->
            synchronized(gate) {
                // An unchanged layout is ignored, so no touch is released and generation stays the
                // same.
                if (closed || portrait == reference.portrait && mode == reference.screenMode) {
                    return@synchronized
                }
                releaseTouchLocked()
                portrait = reference.portrait
                // Out-of-range modes are clamped, e.g. 5 becomes 2 and -1 becomes 0.
                mode = reference.screenMode.coerceIn(0, 2)
                generation += 1
                configureLocked()
            }
        }
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { bind(holder) }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                bind(holder)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                synchronized(gate) {
                    if (closed) return@synchronized
                    releaseTouchLocked()
                    generation += 1
                    ready = false
                    // The handle stays attached; only the surface is dropped until the next bind.
                    if (handle != 0L) NdsNative.clearPresentationSurface(handle)
                }
            }
        })
        // Only the first pointer that went down drives the touch screen.
        view.setOnTouchListener { _, event ->
            synchronized(gate) {
                // Touches arriving while closed, disabled or paused end any held press and are
                // still consumed.
                if (closed || !enabled || paused) {
                    releaseTouchLocked()
                    return@synchronized
                }
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        pointerId = event.getPointerId(event.actionIndex)
                        touchLocked(event, event.actionIndex, true)
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> Unit
                    MotionEvent.ACTION_MOVE -> {
                        val index = event.findPointerIndex(pointerId)
                        // If the tracked pointer is absent from this move, the held press is
                        // released instead.
                        if (index >= 0) touchLocked(event, index, true) else releaseTouchLocked()
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_POINTER_UP -> {
                        // Only the tracked pointer lifting ends the touch; other pointers lifting
                        // are ignored.
                        if (event.getPointerId(event.actionIndex) == pointerId) releaseTouchLocked()
                    }
                    MotionEvent.ACTION_CANCEL -> releaseTouchLocked()
                }
            }
            true
        }
    }

    /**
     * One session per host: a second call, or a call after close, throws IllegalStateException.
     * Each send launches on the main dispatcher, rethrows cancellation and logs other failures.
     */
    fun inputs(session: CoreSession) = synchronized(gate) {
        check(!closed && inputSession == null) { "NDS surface input already owned" }
        inputSession = session
        input = NdsSurfaceInput { horizontal, vertical, pressed ->
            inputScope.launch {
                try {
                    session.touch(horizontal, vertical, pressed)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w("NelkanoInput", "Entrada NDS cerrada", error)
                }
            }
        }
    }

    private fun touchLocked(event: MotionEvent, index: Int, active: Boolean) {
        // Uses the current view size, orientation and mode to turn the view-space position into an
        // NdsSurfaceTouch.
        input?.update(ndsSurfaceTouch(event.getX(index), event.getY(index), view.width, view.height, portrait, mode, active))
    }

    private fun releaseTouchLocked() {
        pointerId = MotionEvent.INVALID_POINTER_ID
        input?.release()
    }

    private fun configureLocked() {
        if (handle != 0L && !closed) {
            NdsNative.configureSurfacePresentation(handle, enabled, portrait, mode)
        }
    }

    private fun bind(holder: SurfaceHolder) = synchronized(gate) {
        // Before attach this returns early; attach then binds itself if the surface is already
        // valid.
        if (closed || handle == 0L || !holder.surface.isValid) return@synchronized
        releaseTouchLocked()
        generation += 1
        ready = NdsNative.setPresentationSurface(handle, holder.surface)
        configureLocked()
    }

    fun attach(value: Long) = synchronized(gate) {
        // Allows one attach per host, with a nonzero handle, before close.
        check(!closed && handle == 0L && value != 0L)
        handle = value
        configureLocked()
        if (view.holder.surface.isValid) bind(view.holder)
    }

    fun enabled(value: Boolean) = synchronized(gate) {
        if (closed || enabled == value) return@synchronized
        releaseTouchLocked()
        enabled = value
        generation += 1
        configureLocked()
    }

    fun paused(value: Boolean) = synchronized(gate) {
        if (closed || paused == value) return@synchronized
        // Pausing neither bumps generation nor reconfigures native code; it only ends touch
        // handling.
        paused = value
        if (value) releaseTouchLocked()
    }

    fun requestFrame(): Boolean = synchronized(gate) {
        // Returns false without a native call when closed, not attached or disabled.
        !closed && handle != 0L && enabled && NdsNative.requestSurfaceFrame(handle)
    }

    fun close() = synchronized(gate) {
        if (closed) return@synchronized
        // The input is closed before inputScope.cancel, so its final release is launched while the
        // scope is still active.
        input?.close()
        input = null
        inputSession = null
        pointerId = MotionEvent.INVALID_POINTER_ID
        closed = true
        enabled = false
        ready = false
        generation += 1
        AndroidRuntimeViews.remove(id)
        if (handle != 0L) NdsNative.clearPresentationSurface(handle)
        // Zeroing the handle makes later configure and frame calls skip native code.
        handle = 0
        inputScope.cancel()
    }

    companion object {
        /**
         * True only for debuggable builds.
         */
        fun supported(context: Context) =
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        suspend fun create(context: Context): NdsSurfaceHost =
            withContext(Dispatchers.Main.immediate) {
                NdsSurfaceHost(SurfaceView(context.applicationContext))
            }
    }
}

internal const val NDS_NATIVE_SURFACE = false
