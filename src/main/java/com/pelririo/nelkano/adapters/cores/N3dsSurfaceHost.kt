/*
 * Hosts a SurfaceView for the native 3DS Vulkan renderer and turns touches on that view into
 * 320x240 touch-screen coordinates for a CoreSession. Surface callbacks and layout updates from
 * AndroidRuntimeViews only record state under surfaceGate and bump generation. The native surface
 * is actually set or cleared later, inside render, on the caller's thread. attach must supply a
 * nonzero handle before any surface reaches native code. generation lets a native result be
 * dropped if the surface changed while the call ran.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.Context
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.pelririo.nelkano.adapters.nativebridge.N3dsNative
import com.pelririo.nelkano.domain.CoreSession
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class N3dsSurfaceHost private constructor(
    val view: SurfaceView,
) {
    val id: String = UUID.randomUUID().toString()
    /**
     * gate serializes attach, render, present, capture and close; surfaceGate guards the surface
     * and layout fields that UI callbacks change, and is never held across native surface calls.
     */
    private val gate = Any()
    private val surfaceGate = Any()
    private val inputScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var handle = 0L
    private var session: CoreSession? = null
    @Volatile var ready = false
        private set
    @Volatile private var closed = false
    /**
     * Bumped on every surface create, change or destroy; a native result is applied only while
     * generation still equals the value read before the call.
     */
    @Volatile var generation = 0L
        private set
    private var pendingSurface: Surface? = null
    private var surfaceChangePending = false
    @Volatile private var portrait = true
    @Volatile private var mode = 0
    @Volatile private var placement: FloatArray? = null

    init {
        AndroidRuntimeViews.put(id, view, true)
        AndroidRuntimeViews.configure(id) { reference ->
            synchronized(surfaceGate) {
                // Changing screen mode sends a release at (0,0), so a touch held in the old layout
                // does not stay pressed.
                if (mode != reference.screenMode && !closed) touch(0, 0, false)
                portrait = reference.portrait
                mode = reference.screenMode
                // Only an 8-value placement is kept; any other size leaves it null, which
                // re-enables the view-based touch mapping below.
                placement = reference.screenPlacement.takeIf { it.size == 8 }?.toFloatArray()
            }
        }
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = bind(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = bind(holder)
            override fun surfaceDestroyed(holder: SurfaceHolder) = synchronized(surfaceGate) {
                // Marking a change pending with no surface makes the next render clear the native
                // surface, and the generation bump discards any set still in flight.
                generation++; ready = false; pendingSurface = null; surfaceChangePending = true
            }
        })
        view.setOnTouchListener { _, event ->
            synchronized(surfaceGate) {
                // With a custom placement, events are consumed without sending touches; mode 1
                // likewise sends nothing.
                if (placement != null) return@synchronized true
                if (!closed && mode != 1) {
                    val w = view.width.coerceAtLeast(1)
                    val h = view.height.coerceAtLeast(1)
                    // Map the view position onto the 320x240 touch screen for the current layout.
                    val active =
                        if (mode == 2) true
                        else if (portrait) event.y >= h / 2f
                        else event.x >= w * 400f / 720f
                    // Portrait uses the middle 80% of the width: with w=1000, x=500 gives
                    // (500-100)*320/800=160. Landscape uses the area right of 400/720 of the
                    // width: with w=720, x=560 gives (560-400)*320/320=160.
                    val x = if (mode == 2) event.x * 320 / w
                    else if (portrait) (event.x - w * .1f) * 320 / (w * .8f)
                    else (event.x - w * 400f / 720f) * 320 / (w * 320f / 720f)
                    // Portrait uses the lower half: with h=1000, y=750 gives
                    // (750-500)*240/500=120.
                    val y = if (mode == 2 || !portrait) event.y * 240 / h else (event.y - h / 2f) * 240 / (h / 2f)
                    // Out-of-range positions clamp to the edges; a press outside the active area,
                    // or an UP or CANCEL, is sent as released.
                    touch(x.toInt().coerceIn(0, 319), y.toInt().coerceIn(0, 239), active && event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL)
                }
                Unit
            }
            // The listener reports every event as consumed.
            true
        }
    }

    fun inputs(value: CoreSession) { session = value }
    /**
     * Touches run on the main-thread scope; with no session nothing is sent, and failures other
     * than cancellation are dropped.
     */
    private fun touch(x: Int, y: Int, down: Boolean) { session?.let { s -> inputScope.launch { try { s.touch(x, y, down) } catch (e: CancellationException) { throw e } catch (_: Exception) {} } } }

    private fun bind(holder: SurfaceHolder) = synchronized(surfaceGate) {
        if (closed) return@synchronized
        // An invalid surface is stored as null, so the next sync clears the native surface instead
        // of setting it.
        generation++; ready = false; pendingSurface = holder.surface.takeIf { it.isValid }; surfaceChangePending = true
    }

    fun attach(value: Long) = synchronized(gate) {
        handle = value
        // Rebinding the current holder hands over a surface created before attach on the next
        // render.
        bind(view.holder)
    }

    private fun synchronizeSurface() {
        val requested: Pair<Long, Surface?>
        synchronized(surfaceGate) {
            // Returning before clearing the flag keeps a change pending while handle is 0, so it
            // is applied once attach sets one.
            if (closed || !surfaceChangePending || handle == 0L) return
            surfaceChangePending = false
            requested = generation to pendingSurface
        }
        // A missing or invalid surface clears the native surface and leaves created false.
        val created = requested.second?.takeIf { it.isValid }?.let { N3dsNative.setVulkanSurface(handle, it) } ?: run {
            N3dsNative.clearVulkanSurface(handle)
            false
        }
        // If a surface event arrived during the native call, ready is left alone; that event
        // already set a new pending change.
        synchronized(surfaceGate) { if (!closed && generation == requested.first) ready = created }
    }

    fun render(block: () -> Unit): Unit = synchronized(gate) {
        synchronizeSurface()
        // Drawing is skipped entirely when no native surface is ready.
        if (!ready || closed) return
        block()
        present()
    }

    fun <T : Any> capture(block: () -> T?): T? {
        return captureN3dsSurface(gate, { ready && !closed }, block)
    }

    fun present(): Unit = synchronized(gate) {
        if (!ready || closed) return
        val expected = generation
        val presented = N3dsNative.presentVulkan(handle, portrait, mode, placement)
        // A failed present throws the native error only if the surface did not change during the
        // call; failures caused by a surface change are ignored.
        if (!presented && generation == expected) error(N3dsNative.lastError(handle))
        if (presented) AndroidRuntimeViews.presented(id)
    }

    fun close(): Unit = synchronized(gate) {
        if (closed) return
        // Flags are cleared under surfaceGate so callbacks already waiting see closed and do
        // nothing.
        synchronized(surfaceGate) { closed = true; ready = false; pendingSurface = null; surfaceChangePending = false }
        inputScope.cancel()
        session = null
        AndroidRuntimeViews.remove(id)
        if (handle != 0L) N3dsNative.clearVulkanSurface(handle)
        handle = 0L
    }

    companion object {
        /**
         * The SurfaceView is built on the main thread from the application context.
         */
        suspend fun create(context: Context): N3dsSurfaceHost = withContext(Dispatchers.Main.immediate) {
            N3dsSurfaceHost(SurfaceView(context.applicationContext))
        }
    }
}
