/*
 * Replaces each upstream value with the current engine systems list and emits that list
 * downstream.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.NativeSystemDescriptor

import kotlinx.coroutines.flow.FlowCollector

internal class SystemsMapCollector<T>(
    private val downstream: FlowCollector<List<NativeSystemDescriptor>>,
    private val graph: AppGraph,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a Long, or the cast throws before anything is emitted.
        value as Long
        downstream.emit(graph.engineSystems.getSystems())
    }
}
