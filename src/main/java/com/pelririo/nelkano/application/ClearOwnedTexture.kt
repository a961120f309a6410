/*
 * Clears an owned resource's texture by replacing the texture at its id with null.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsPort

internal suspend fun CoreGraphicsPort.clearOwnedTexture(owned: SessionGraphicsOperations.Owned) {
    replaceTexture(owned.id, null)
}
