/*
 * Declares optional graphics operations whose defaults return default capabilities and no
 * textures.
 */
package com.pelririo.nelkano.domain

interface CoreGraphicsPort {
    suspend fun capabilities(): CoreGraphicsCapabilities = CoreGraphicsCapabilities()

    /**
     * Resolution scaling and texture replacement throw UnsupportedOperationException unless an
     * implementer overrides them.
     */
    suspend fun resolutionScale(scale: Int): Unit =
        throw UnsupportedOperationException("graphics-options-unavailable")

    suspend fun textureIds(): List<CoreTexture> = emptyList()

    suspend fun replaceTexture(id: String, image: VideoScreen?): Unit =
        throw UnsupportedOperationException("graphics-textures-unavailable")
}
