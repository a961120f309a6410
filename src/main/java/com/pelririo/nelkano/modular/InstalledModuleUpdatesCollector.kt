/*
 * Receives each status list and pushes the mapped list to the wrapped collector, copying id value,
 * version, author and essential flag from every status.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.ModuleUpdateInstalled
import com.pelririo.nelkano.sdk.ModuleStatus
import kotlinx.coroutines.flow.FlowCollector

class InstalledModuleUpdatesCollector<T>(private val collector: FlowCollector<List<ModuleUpdateInstalled>>) : FlowCollector<List<ModuleStatus>> {
    override suspend fun emit(value: List<ModuleStatus>) {
        // One entry per status in the same order, so an empty status list emits an empty list, not
        // nothing.
        collector.emit(value.map { ModuleUpdateInstalled(it.descriptor.id.value, it.descriptor.version, it.author, it.essential) })
    }
}
