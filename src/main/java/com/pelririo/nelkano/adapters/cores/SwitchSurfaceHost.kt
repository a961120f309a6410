/*
 * Owns a SurfaceView, registered in AndroidRuntimeViews under a random id, and hands its Surface
 * to the native core as a Vulkan target. Surface callbacks, attach, render and close can run on
 * different threads, so handle, ready, closed and epoch are read and written only under gate.
 * Every surface set or clear increments epoch and passes it along, which gives the native side an
 * increasing counter for each change. The expected order is: create on the main thread, attach a
 * handle, render while ready, then close.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.pelririo.nelkano.adapters.nativebridge.SwitchNative
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SwitchSurfaceHost private constructor(private val view: SurfaceView) {
    val id: String = UUID.randomUUID().toString()
    private val gate = Any()
    private var handle = 0L
    /**
     * True only after a valid surface was bound and before it is destroyed or the host is closed.
     */
    private var ready = false
    private var closed = false
    /**
     * Starts at 0, so the first bind sends 1.
     */
    private var epoch = 0L

    init {
        view.keepScreenOn = true
        AndroidRuntimeViews.put(id, view)
        view.holder.addCallback(object : SurfaceHolder.Callback {
            // Created and changed both rebind, so a resized or recreated surface is passed again.
            override fun surfaceCreated(holder: SurfaceHolder) = bind(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
                bind(holder)
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                synchronized(gate) {
                    // Clearing ready first makes render skip new slices while the surface is gone.
                    ready = false
                    if (!closed && handle != 0L) {
                        epoch++
                        SwitchNative.setVulkanSurface(handle, null, epoch)
                    }
                }
            }
        })
    }

    private fun bind(holder: SurfaceHolder) {
        synchronized(gate) {
            // Callbacks that fire before attach, or after close, do nothing.
            if (closed || handle == 0L || !holder.surface.isValid) return
            epoch++
            SwitchNative.setVulkanSurface(handle, holder.surface, epoch)
            ready = true
        }
    }

    fun attach(value: Long) {
        synchronized(gate) {
            handle = value
            // Callbacks that fired before attach returned early because the handle was 0, so a
            // surface that already exists is bound here.
            if (view.holder.surface.isValid) bind(view.holder)
        }
    }

    fun render(block: () -> Unit) {
        // The lock is held only to read the flags; the block runs outside it, so surface callbacks
        // are not blocked while a slice runs.
        val allowed = synchronized(gate) { ready && !closed }
        if (allowed) block()
    }

    fun close() {
        synchronized(gate) {
            // Repeated calls return here, so close runs only once.
            if (closed) return
            closed = true
            ready = false
            AndroidRuntimeViews.remove(id)
            try {
                if (handle != 0L) {
                    epoch++
                    SwitchNative.setVulkanSurface(handle, null, epoch)
                }
            } finally {
                handle = 0L
            }
        }
    }

    companion object {
        /**
         * The view is built on the main dispatcher, and immediate avoids a second dispatch when
         * the caller is already on the main thread.
         */
        suspend fun create(context: Context): SwitchSurfaceHost = withContext(Dispatchers.Main.immediate) {
            SwitchSurfaceHost(SurfaceView(context.applicationContext))
        }
    }
}
