package com.pelririo.nelkano.ui.components

import com.pelririo.nelkano.sdk.PanelContracts
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Select, json and checkbox values are stored as JSON text, so they are parsed; a blank one
 * becomes JSON null. Malformed text makes the parse throw.
 */
internal fun moduleFieldJsonValue(field: JsonObject, value: String): JsonElement {
    return when (field["kind"]?.jsonPrimitive?.content) {
        "select", "json", "checkbox" -> Json.parseToJsonElement(value.ifBlank { "null" })
        else -> JsonPrimitive(value)
    }
}

internal fun modulePanelConditionMatches(condition: JsonElement?, fields: List<JsonElement>, values: Map<String, String>): Boolean {
    val sourceValues = fields.mapNotNull { element ->
        val field = element.jsonObject
        val fieldId = field.getValue("id").jsonPrimitive.content
        // Fields whose value fails to parse are left out of the map rather than failing the whole
        // condition.
        fieldId to (runCatching { moduleFieldJsonValue(field, values[fieldId] ?: moduleFieldInitialValue(field)) }.getOrNull() ?: return@mapNotNull null)
    }.toMap()
    return PanelContracts.matches(condition, sourceValues)
}
