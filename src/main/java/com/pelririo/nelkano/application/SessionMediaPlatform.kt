/*
 * Platform hooks for capturing a surface as a screen, encoding a screen to image bytes and
 * checking surface availability.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoScreen

interface SessionMediaPlatform {

    suspend fun surface(
        reference: SurfaceReference,
    ): VideoScreen?

    fun image(
        screen: VideoScreen,
        format: String,
    ): ByteArray

    fun surfaceAvailable(
        reference: SurfaceReference,
    ): Boolean
}
