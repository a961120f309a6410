/*
 * Camera interface whose defaults report no capabilities and refuse image delivery.
 */
package com.pelririo.nelkano.domain

interface CoreCameraPort {
    suspend fun capabilities(): CoreCameraCapabilities = CoreCameraCapabilities()
    /**
     * Throws UnsupportedOperationException unless an implementer overrides it.
     */
    suspend fun deliver(port: String, image: VideoScreen?): Unit = throw UnsupportedOperationException("camera-peripheral-unavailable")
}
