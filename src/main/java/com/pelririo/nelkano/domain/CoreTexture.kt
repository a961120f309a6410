/*
 * Immutable value pairing a texture identifier with its width and height.
 */
package com.pelririo.nelkano.domain

data class CoreTexture(val textureId: String, val width: Int, val height: Int)
