/*
 * Clears a texture named by string id by passing null as its replacement.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsPort

internal suspend fun CoreGraphicsPort.clearTexture(texture: String) {
    replaceTexture(texture, null)
}
