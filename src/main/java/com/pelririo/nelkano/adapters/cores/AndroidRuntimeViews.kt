/*
 * Holds per-surface state in five concurrent maps or sets, all keyed by surface id. The state is
 * the View, a configure callback, a frame-reporting flag, one frame observer and one performance
 * source. Producers fill them through put, configure(id, callback) and registerCorePerformance.
 * Consumers read them through find, view, configure(reference), observePresentation and
 * observeCorePerformance, while presented forwards each frame to the current observer.
 * Presentation observers are only accepted for ids put with reportsFrames true, and remove clears
 * every entry for an id.
 */
package com.pelririo.nelkano.adapters.cores

import android.view.View
import com.pelririo.nelkano.domain.CorePerformance
import com.pelririo.nelkano.domain.SurfaceReference
import java.util.concurrent.ConcurrentHashMap

/** Registry of runtime views and their surface callbacks, keyed by surface id. */
object AndroidRuntimeViews {
    private val configurations = ConcurrentHashMap<String, (SurfaceReference) -> Unit>()
    private val views = ConcurrentHashMap<String, View>()
    private val reportingSurfaces = ConcurrentHashMap.newKeySet<String>()
    private val frameObservers = ConcurrentHashMap<String, () -> Unit>()
    private val performanceSources =
        ConcurrentHashMap<String, ((CorePerformance) -> Unit) -> () -> Unit>()

    fun configure(reference: SurfaceReference) {
        configurations[reference.id]?.invoke(reference)
    }

    fun find(id: String): View? = views[id]

    /**
     * Throws when the id was never put or has already been removed.
     */
    fun view(id: String): View = views[id] ?: throw IllegalStateException("Runtime surface closed")

    fun observePresentation(
        id: String,
        callback: () -> Unit,
    ): (() -> Unit)? {
        // The flag is checked again after storing because remove may run between the first check
        // and the store. The two-argument remove drops only this callback, so an observer
        // registered later for the same id is left in place.
        if (id !in reportingSurfaces) return null
        // Only one observer is kept per id, and a newer call replaces the older callback.
        frameObservers[id] = callback
        if (id !in reportingSurfaces) frameObservers.remove(id, callback)
        return { frameObservers.remove(id, callback) }
    }

    internal fun presented(id: String) {
        frameObservers[id]?.invoke()
    }

    fun observeCorePerformance(
        id: String,
        onSample: (CorePerformance) -> Unit,
    ): (() -> Unit)? = performanceSources[id]?.invoke(onSample)

    internal fun registerCorePerformance(
        id: String,
        observe: ((CorePerformance) -> Unit) -> () -> Unit,
    ) {
        performanceSources[id] = observe
    }

    internal fun configure(
        id: String,
        callback: (SurfaceReference) -> Unit,
    ) {
        configurations[id] = callback
    }

    internal fun put(
        id: String,
        view: View,
        reportsFrames: Boolean = false,
    ) {
        // A later put with false leaves an earlier true flag in place; only remove clears it.
        if (reportsFrames) reportingSurfaces += id
        views[id] = view
    }

    internal fun remove(id: String) {
        views.remove(id)
        configurations.remove(id)
        reportingSurfaces.remove(id)
        frameObservers.remove(id)
        performanceSources.remove(id)
    }
}
