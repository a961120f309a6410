package com.pelririo.nelkano.adapters.cores

/** Closes a backend that never received a session owner. */
internal fun closeAbandonedBackend(abandoned: EngineBackend) {
  // Any exception from close propagates to the caller.
  abandoned.close()
}
