package com.pelririo.nelkano.adapters.cores

import kotlinx.coroutines.withContext

/** Applies a graphics resolution scale to the running core on its engine thread. */
internal suspend fun ThreadedCoreSession.setGraphicsResolutionScale(scale: Int) {
  withContext(thread) {
    // Fails with IllegalStateException once the session is closed.
    check(!closed)
    engine.graphicsPort.resolutionScale(scale)
  }
}
