package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.withContext

/** Delivers a texture image to the running core on its engine thread. */
internal suspend fun ThreadedCoreSession.replaceGraphicsTexture(id: String, image: VideoScreen?) {
  withContext(thread) {
    // Checked on the engine thread so a closed engine never receives a texture.
    check(!closed)
    engine.graphicsPort.replaceTexture(id, image)
  }
}
