/*
 * Supplies the player with device readings and with frame and core performance callbacks for a
 * surface. The core performance and per-core CPU observers default to null, so an implementation
 * only has to provide device and observeSurface.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.CorePerformance
import com.pelririo.nelkano.domain.SurfaceReference
import kotlinx.coroutines.flow.Flow

interface PlayerPerformanceSource {
    suspend fun device(): PlayerDevicePerformance

    fun observeCorePerformance(surface: SurfaceReference, onSample: (CorePerformance?) -> Unit): (() -> Unit)? = null

    fun observeCpuCoreUsage(): Flow<Map<Int, Int>?>? = null

    fun observeSurface(surface: SurfaceReference, onFrame: () -> Unit): () -> Unit
}
