package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreTexture
import kotlinx.coroutines.withContext

/** Returns the core's graphics textures, queried on the engine thread. */
internal suspend fun ThreadedCoreSession.graphicsTextureIds(): List<CoreTexture> {
  return withContext(thread) {
    // Checked on the engine thread so a closed engine is never queried.
    check(!closed)
    engine.graphicsPort.textureIds()
  }
}
