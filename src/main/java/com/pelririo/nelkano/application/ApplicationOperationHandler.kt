/*
 * Contract for a handler that reports whether an operation is active and runs it with JSON args
 * and a callback.
 */
package com.pelririo.nelkano.application

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

interface ApplicationOperationHandler {
    fun active(operation: String): Boolean
    suspend fun call(
        operation: String,
        args: JsonArray,
        call: suspend (JsonArray) -> JsonElement,
    ): JsonElement?
}
