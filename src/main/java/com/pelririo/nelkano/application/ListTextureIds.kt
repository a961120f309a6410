/*
 * Returns the port's textureIds result unchanged, as a list of CoreTexture values.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsPort
import com.pelririo.nelkano.domain.CoreTexture

internal suspend fun CoreGraphicsPort.listTextureIds(): List<CoreTexture> =
    textureIds()
