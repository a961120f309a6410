/*
 * Adapts a flow of module status lists into a flow of installed-update lists. Every collect call
 * starts its own collection of the source through a fresh mapping collector.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.ModuleUpdateInstalled
import com.pelririo.nelkano.sdk.ModuleStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each list from the source flow is re-emitted as installed-update entries. Nothing is filtered or
 * buffered, so the source flow's emission order and timing carry through.
 */
class InstalledModuleUpdates(private val flow: Flow<List<ModuleStatus>>) : Flow<List<ModuleUpdateInstalled>> {
    override suspend fun collect(collector: FlowCollector<List<ModuleUpdateInstalled>>) = flow.collect(InstalledModuleUpdatesCollector<List<ModuleStatus>>(collector))
}
