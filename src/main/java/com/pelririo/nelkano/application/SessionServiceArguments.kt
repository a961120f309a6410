/*
 * Converts player operations, session references and core bindings to and from JSON call
 * arguments, and reads JSON arguments back with strict type checks that throw
 * IllegalArgumentException on a wrong kind. The two operation functions are inverses: the encoder
 * yields a method name plus a value, and the decoder maps that pair back to an operation and an
 * Int. The two pipeline extensions wrap call so that the handler's outcome travels as a JSON
 * boolean, then check that shape on return.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object SessionServiceArguments {
    fun args(vararg values: JsonElement): JsonArray = JsonArray(values.toList())

    fun string(value: JsonElement): String {
        // The isString check rejects numbers and booleans, even though content would still produce
        // text for them.
        require(value is JsonPrimitive && value.isString)
        return value.content
    }

    fun integer(value: JsonElement): Int {
        // Both checks are needed: 3 passes, "3" fails on isString, and 3.5 or an out-of-range
        // number fails because intOrNull is null.
        require(value is JsonPrimitive && !value.isString && value.intOrNull != null)
        return value.int
    }

    fun boolean(value: JsonElement): Boolean {
        // Only an unquoted boolean passes; the string "true" fails on isString.
        require(value is JsonPrimitive && !value.isString && value.booleanOrNull != null)
        return value.boolean
    }

    /**
     * A null reference encodes as JsonNull, so requireReference can compare an absent session the
     * same way as a present one.
     */
    fun reference(value: SessionReference?): JsonElement =
        value?.let {
            buildJsonObject {
                put("id", it.id)
                put("generation", it.generation)
            }
        } ?: JsonNull

    fun requireReference(values: JsonArray, expected: SessionReference?, size: Int) {
        // The encoded reference is compared by JSON equality, so both id and generation must
        // match, and a null expected reference requires JsonNull in the first slot.
        require(values.size == size && values[0] == reference(expected)) { "stale-session" }
    }

    fun binding(value: CoreBinding?): JsonElement =
        value?.let {
            buildJsonObject {
                put("engineId", it.engineId)
                put("releaseCode", it.releaseCode)
                put("stateCompatibilityId", it.stateCompatibilityId)
                put("storageCompatibilityId", it.storageCompatibilityId)
                put("external", it.external)
            }
        } ?: JsonNull

    fun binding(value: JsonElement): CoreBinding? {
        // Reverses binding(null), which encodes to JsonNull.
        if (value == JsonNull) return null
        val objectValue = value.jsonObject
        // The key set must match exactly, so both missing and extra keys fail.
        require(objectValue.keys == setOf("engineId", "releaseCode", "stateCompatibilityId", "storageCompatibilityId", "external")) {
            "invalid-engine-binding"
        }
        return CoreBinding(
            engineId = objectValue.getValue("engineId").jsonPrimitive.content,
            releaseCode = objectValue.getValue("releaseCode").jsonPrimitive.long,
            stateCompatibilityId = objectValue.getValue("stateCompatibilityId").jsonPrimitive.content,
            storageCompatibilityId = objectValue.getValue("storageCompatibilityId").jsonPrimitive.content,
            external = objectValue.getValue("external").jsonPrimitive.boolean,
        )
    }

    /**
     * PAUSE and RESUME share one method name and are told apart only by the value produced in
     * value.
     */
    fun operation(operation: PlayerOperation): String = when (operation) {
        PlayerOperation.SELECT_SLOT -> "emulation.selectSlot"
        PlayerOperation.PAUSE, PlayerOperation.RESUME -> "emulation.setPaused"
        PlayerOperation.RESET -> "emulation.reset"
        PlayerOperation.SAVE -> "saves.save"
        PlayerOperation.LOAD -> "saves.load"
        PlayerOperation.FULLSCREEN -> "emulation.setFullscreen"
        PlayerOperation.STRETCH -> "emulation.setStretch"
        PlayerOperation.SCREEN_MODE -> "emulation.setScreenMode"
    }

    /**
     * The Int is ignored for PAUSE, RESUME and RESET; for FULLSCREEN, 1 gives true, 0 gives false,
     * and 2 fails the require.
     */
    fun value(operation: PlayerOperation, value: Int): JsonElement = when (operation) {
        PlayerOperation.PAUSE -> JsonPrimitive(true)
        PlayerOperation.RESUME -> JsonPrimitive(false)
        PlayerOperation.RESET -> JsonNull
        PlayerOperation.FULLSCREEN, PlayerOperation.STRETCH -> {
            require(value in 0..1)
            JsonPrimitive(value == 1)
        }
        else -> JsonPrimitive(value)
    }

    /**
     * For example, "emulation.setPaused" with false decodes to RESUME to 0, and
     * "emulation.setFullscreen" with true gives FULLSCREEN to 1. An unknown method throws
     * IllegalStateException instead.
     */
    fun operation(method: String, value: JsonElement): Pair<PlayerOperation, Int> = when (method) {
        "emulation.selectSlot" -> PlayerOperation.SELECT_SLOT to integer(value)
        "emulation.setPaused" -> (if (boolean(value)) PlayerOperation.PAUSE else PlayerOperation.RESUME) to 0
        "emulation.reset" -> {
            require(value is JsonNull)
            PlayerOperation.RESET to 0
        }
        "saves.save" -> PlayerOperation.SAVE to integer(value)
        "saves.load" -> PlayerOperation.LOAD to integer(value)
        "emulation.setFullscreen" -> PlayerOperation.FULLSCREEN to (if (boolean(value)) 1 else 0)
        "emulation.setStretch" -> PlayerOperation.STRETCH to (if (boolean(value)) 1 else 0)
        "emulation.setScreenMode" -> PlayerOperation.SCREEN_MODE to integer(value)
        else -> error("unknown-player-operation")
    }
}

internal suspend fun ApplicationOperationPipeline.unitOperation(
    operation: String,
    args: JsonArray,
    function: suspend (JsonArray) -> Unit,
) {
    // The handler returns nothing, so success is reported as true.
    val result = call(operation, args) {
        function(it)
        JsonPrimitive(true)
    }
    // Whatever call returns must be an unquoted boolean; anything else fails with
    // "application-result-boolean".
    require(result is JsonPrimitive && !result.isString && result.booleanOrNull != null) {
        "application-result-boolean"
    }
}

internal suspend fun ApplicationOperationPipeline.booleanOperation(
    operation: String,
    args: JsonArray,
    function: suspend (JsonArray) -> Boolean,
): Boolean {
    // The handler's Boolean is wrapped as JSON, and after the same shape check it is read back as
    // the return value.
    val result = call(operation, args) { JsonPrimitive(function(it)) }
    require(result is JsonPrimitive && !result.isString && result.booleanOrNull != null) {
        "application-result-boolean"
    }
    return result.boolean
}
