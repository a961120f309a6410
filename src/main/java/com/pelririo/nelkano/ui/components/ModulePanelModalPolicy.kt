/*
 * Derives modal-policy values from a JSON panel model: a stable identity for its draft, and the
 * action to run on dismissal; both throw if field or action entries are not objects.
 */
package com.pelririo.nelkano.ui.components

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An explicit id wins, even a JSON null; otherwise the identity is the title plus each field's id
 * and kind, ignoring other field content.
 */
internal fun modulePanelDraftIdentity(model: JsonObject): JsonElement {
    model["id"]?.let { return it }
    return buildJsonObject {
        put("title", model["title"] ?: JsonNull)
        // Sorting by the id's JSON text makes field order irrelevant, so ids b then a give the
        // same identity as a then b.
        put("fields", JsonArray((model["fields"]?.jsonArray ?: emptyList()).map(JsonElement::jsonObject).map { field ->
            buildJsonObject {
                put("id", field["id"] ?: JsonNull)
                put("kind", field["kind"] ?: JsonNull)
            }
        }.sortedBy { it.jsonObject["id"].toString() }))
    }
}

internal fun modulePanelDismissAction(model: JsonObject): JsonObject? {
    if (model["kind"]?.jsonPrimitive?.content != "panel") return null
    val actions = model["actions"]?.jsonArray.orEmpty().map(JsonElement::jsonObject)
    // An unmatched, submitting or duplicated dismiss id yields null rather than the fallback, and
    // submitFields must be explicitly false.
    model["dismissAction"]?.jsonPrimitive?.content?.let { id ->
        return actions.singleOrNull { it["actionId"]?.jsonPrimitive?.content == id && it["submitFields"]?.jsonPrimitive?.booleanOrNull == false }
    }
    // Without an explicit dismiss action, fall back to the only non-submitting close/cancel action.
    return actions.filter { action ->
        action["submitFields"]?.jsonPrimitive?.booleanOrNull == false &&
            action["confirm"]?.jsonPrimitive?.booleanOrNull != true &&
            (action["actionId"]?.jsonPrimitive?.content?.lowercase() in setOf("close", "cancel") ||
                action["label"]?.jsonPrimitive?.content?.trim()?.lowercase() in setOf("cerrar", "cancelar", "close", "cancel"))
    }.singleOrNull()
}
