/*
 * Returns the engine mod port's capabilities, or throws IllegalStateException if the session is
 * closed.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreModCapabilities

internal suspend fun ThreadedCoreSession.modPortCapabilities(): CoreModCapabilities {
    check(!closed)
    return engine.modPort.capabilities()
}
