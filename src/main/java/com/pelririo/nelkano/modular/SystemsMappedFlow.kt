/*
 * Each collection of this flow collects its upstream through SystemsMapCollector, turning every
 * upstream value into a newly fetched systems list.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.NativeSystemDescriptor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SystemsMappedFlow<T>(
    private val upstream: Flow<T>,
    private val graph: AppGraph,
) : Flow<List<NativeSystemDescriptor>> {
    override suspend fun collect(collector: FlowCollector<List<NativeSystemDescriptor>>) {
        // Suspends until upstream completes or fails, and any failure propagates to the caller.
        upstream.collect(SystemsMapCollector(collector, graph))
    }
}
