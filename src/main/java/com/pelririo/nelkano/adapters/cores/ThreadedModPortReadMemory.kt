/*
 * Reads the given ranges through the engine's mod port, on the caller's context rather than the
 * session thread; a closed session throws IllegalStateException.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryRead

internal suspend fun ThreadedCoreSession.modPortReadMemory(ranges: List<CoreMemoryRange>): List<CoreMemoryRead> {
    check(!closed)
    return engine.modPort.readMemory(ranges)
}
