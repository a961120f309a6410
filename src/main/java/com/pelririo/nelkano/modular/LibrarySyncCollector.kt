/*
 * Reacts to each systems list by waiting on transferReady, then refreshing the library and then
 * the saved games.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.NativeSystemDescriptor

import kotlinx.coroutines.flow.FlowCollector

internal class LibrarySyncCollector(
    private val graph: AppGraph,
) : FlowCollector<List<NativeSystemDescriptor>> {
    override suspend fun emit(value: List<NativeSystemDescriptor>) {
        graph.transferReady.await()
        graph.library.refresh()
        // Runs after the library refresh returns, so saved games are refreshed against the
        // library's updated game list.
        graph.savedGames.refresh(graph.library.state.value.games)
    }
}
