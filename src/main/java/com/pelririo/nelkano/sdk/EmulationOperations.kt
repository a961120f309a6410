/*
 * One suspending call maps a method name and a JSON array of arguments to a JSON result.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

interface EmulationOperations {
    suspend fun call(method: String, args: JsonArray): JsonElement
}
