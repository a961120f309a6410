/*
 * Stops a watch by id through the mod port and returns its Boolean; a closed session fails the
 * check.
 */
package com.pelririo.nelkano.adapters.cores

internal suspend fun ThreadedCoreSession.modPortUnobserve(id: String): Boolean {
    check(!closed)
    return engine.modPort.unobserve(id)
}
