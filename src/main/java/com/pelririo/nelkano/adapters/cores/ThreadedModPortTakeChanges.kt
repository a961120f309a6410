/*
 * Takes memory changes for the given ids from the mod port, throwing IllegalStateException once
 * the session is closed.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreMemoryChange

internal suspend fun ThreadedCoreSession.modPortTakeChanges(ids: List<String>): List<CoreMemoryChange> {
    check(!closed)
    return engine.modPort.takeChanges(ids)
}
