package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreGraphicsCapabilities
import kotlinx.coroutines.withContext

/** Returns the core's graphics capabilities, queried on the engine thread. */
internal suspend fun ThreadedCoreSession.graphicsCapabilities(): CoreGraphicsCapabilities {
  return withContext(thread) {
    // Checked on the engine thread so a closed engine is never queried.
    check(!closed)
    engine.graphicsPort.capabilities()
  }
}
