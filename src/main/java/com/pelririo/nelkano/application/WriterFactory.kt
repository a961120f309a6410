/*
 * Builds an AVI clip writer on the handle's file, sized from the screen's width and height,
 * passing fps, rate and channels unchanged.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun createWriter(
    handle: SessionMediaOperations.Handle,
    image: VideoScreen,
    fps: Int,
    rate: Int,
    channels: Int,
): AviClipWriter =
    AviClipWriter(
        handle.file,
        image.width,
        image.height,
        fps,
        rate,
        channels,
    )
