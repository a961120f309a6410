/*
 * Reacts to a new account revision by closing the catalog, clearing session caches, resetting
 * state to the current query and re-running that search if the catalog was open.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.FlowCollector

internal class AccountRevisionCollector(
    private val owner: ModuleCatalogOwner,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // A repeated revision is ignored, so only a change resets anything.
        if (value == owner.accountRevision) return
        owner.accountRevision = value
        val wasOpen = owner.opened && !owner.closed
        val query = owner.mutable.value.query
        owner.close()
        owner.gateway.clearSessionCache()
        owner.installer?.sessionChanged()
        owner.retryUntil = 0L
        owner.mutable.value = ModuleCatalogState(query = query)
        if (wasOpen) owner.search(query)
    }
}
