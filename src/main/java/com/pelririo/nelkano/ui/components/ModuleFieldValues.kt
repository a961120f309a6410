/*
 * Derives a form field's starting text from its "initial" entry, chosen by the field's kind.
 */
package com.pelririo.nelkano.ui.components

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun moduleFieldInitialValue(field: JsonObject): String =
    when (field["kind"]?.jsonPrimitive?.content) {
        "select" -> (field["initial"] ?: JsonNull).toString()
        else -> field["initial"]?.jsonPrimitive?.content ?: ""
    }
