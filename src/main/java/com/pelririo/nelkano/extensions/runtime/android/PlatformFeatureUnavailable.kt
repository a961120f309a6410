/*
 * Implements PlatformFeaturePorts so that any module and method call throws an
 * IllegalStateException with the message platform-feature-unavailable, whatever the arguments.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.PlatformFeaturePorts

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal object PlatformFeatureUnavailable : PlatformFeaturePorts {
    override suspend fun call(
        module: String,
        method: String,
        args: JsonArray,
    ): JsonElement {
        error("platform-feature-unavailable")
    }
}
