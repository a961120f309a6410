/*
 * Encodes the screen in the given format through the platform, then overwrites the handle's file
 * with those bytes.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun writeImage(
    handle: SessionMediaOperations.Handle,
    operations: SessionMediaOperations,
    image: VideoScreen,
    format: String,
) {
    handle.file.writeBytes(operations.platform.image(image, format))
}
