/*
 * Implements EmulationOperations so that every call, whatever its name or arguments, throws an
 * IllegalStateException with the message emulation-unavailable.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.EmulationOperations

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal object EmulationUnavailable : EmulationOperations {
    override suspend fun call(name: String, args: JsonArray): JsonElement {
        error("emulation-unavailable")
    }
}
