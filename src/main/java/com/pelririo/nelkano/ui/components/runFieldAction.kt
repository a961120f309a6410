/*
 * Calls the action handler with a one-entry object mapping the field id to its text, and puts any
 * failure's message into the error state.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

internal suspend fun runFieldAction(
    onAction: suspend (String, JsonObject) -> Unit,
    action: String,
    id: String,
    o: JsonObject,
    text: String,
    errorState: MutableState<String>,
) {
    try {
        onAction(
            action,
            buildJsonObject {
                // Select fields hold JSON-encoded option values; others are sent as plain strings.
                put(
                    id,
                    if (o["kind"]?.jsonPrimitive?.content == "select") {
                        // Text that is not valid JSON throws here and ends up in the error state.
                        Json.parseToJsonElement(text)
                    } else {
                        JsonPrimitive(text)
                    },
                )
            },
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the surrounding coroutine still stops instead of reporting
        // it as an error.
        throw error
    } catch (error: Throwable) {
        errorState.value = error.message ?: "No se pudo completar la operación."
    }
}
