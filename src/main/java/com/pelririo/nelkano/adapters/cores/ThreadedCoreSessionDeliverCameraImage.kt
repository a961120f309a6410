package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.withContext

/** Delivers a camera image to the running core on its engine thread. */
internal suspend fun ThreadedCoreSession.deliverCameraImage(port: String, image: VideoScreen?) {
  withContext(thread) {
    // Checked on the engine thread so delivery never reaches a closed engine.
    check(!closed)
    engine.cameraPort.deliver(port, image)
  }
}
