/*
 * Passes memory writes to the engine's mod port on the caller's context rather than the session
 * thread, after the closed check.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreMemoryWrite
import com.pelririo.nelkano.domain.CoreMemoryWriteResult

internal suspend fun ThreadedCoreSession.modPortWriteMemory(writes: List<CoreMemoryWrite>): CoreMemoryWriteResult {
    check(!closed)
    return engine.modPort.writeMemory(writes)
}
