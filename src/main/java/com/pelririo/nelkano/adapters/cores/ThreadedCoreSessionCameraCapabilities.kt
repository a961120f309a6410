package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreCameraCapabilities
import kotlinx.coroutines.withContext

/** Returns the core's camera capabilities, queried on the engine thread. */
internal suspend fun ThreadedCoreSession.cameraCapabilities(): CoreCameraCapabilities {
  return withContext(thread) {
    // The closed check runs on the engine thread, so it sees the state that thread last wrote.
    check(!closed)
    engine.cameraPort.capabilities()
  }
}
