@file:JvmName("SessionServiceArgumentsKt")

package com.pelririo.nelkano.application

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull

internal suspend fun ApplicationOperationPipeline.unitOperation(
    operation: String,
    args: JsonArray,
    function: suspend (JsonArray) -> Unit,
) {
    val result = call(operation, args) {
        function(it)
        JsonPrimitive(true)
    }
    // The call result is checked even though this lambda yields true, since whatever call returns
    // is what gets validated here.
    require(result is JsonPrimitive && !result.isString && result.booleanOrNull != null) {
        "application-result-boolean"
    }
}

internal suspend fun ApplicationOperationPipeline.booleanOperation(
    operation: String,
    args: JsonArray,
    function: suspend (JsonArray) -> Boolean,
): Boolean {
    // The Boolean is wrapped as a JSON primitive so call sees a JsonElement; the result is checked
    // again before unwrapping.
    val result = call(operation, args) { JsonPrimitive(function(it)) }
    require(result is JsonPrimitive && !result.isString && result.booleanOrNull != null) {
        "application-result-boolean"
    }
    return result.boolean
}
