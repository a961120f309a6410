/*
 * Registers a memory watch with the engine's mod port after checking that the session is still
 * open.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreMemoryWatch

internal suspend fun ThreadedCoreSession.modPortObserve(watch: CoreMemoryWatch) {
    check(!closed)
    engine.modPort.observe(watch)
}
