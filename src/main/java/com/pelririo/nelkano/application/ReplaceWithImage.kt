/*
 * Sets the texture at the upload's textureId to the given screen, where the clear helpers pass
 * null instead.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun CoreGraphicsPort.replaceWithImage(upload: SessionGraphicsOperations.Upload, screen: VideoScreen) {
    replaceTexture(upload.textureId, screen)
}
