/*
 * Holds the text of each form field by id, telling user edits apart from initial values and
 * recording which edited text was already sent to a field action. reconcile runs at construction
 * and whenever the field list changes, dropping vanished fields, forgetting select choices no
 * longer offered and resetting unedited fields. The top-level helpers turn stored text into JSON
 * to evaluate visibleWhen and enabledWhen conditions.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.pelririo.nelkano.sdk.PanelContracts
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Form input state of a module panel, reconciled against the current field list. */
class ModulePanelFormValues(fields: List<JsonElement>) {
    val values: SnapshotStateMap<String, String> = mutableStateMapOf()
    /**
     * Ids the user has edited; only these keep their own value through reconcile.
     */
    private val edited = mutableSetOf<String>()
    /**
     * Per-id edit counter kept in snapshot state so readers of editVersion recompose when it
     * changes; it falls back to zero when a select choice is dropped.
     */
    private val editVersions = mutableStateMapOf<String, Long>()
    /**
     * Last value sent for each id, or its initial value after reconcile.
     */
    private val emitted = mutableMapOf<String, String>()

    init {
        reconcile(fields)
    }

    fun edit(id: String, value: String) {
        edited += id
        values[id] = value
        editVersions[id] = (editVersions[id] ?: 0L) + 1L
    }

    fun editVersion(id: String): Long = editVersions[id] ?: 0L

    fun pendingEmission(id: String): String? {
        val value = values[id] ?: return null
        // Example: edit("q", "ab") makes version 1 and returns "ab"; after markEmitted("q", "ab")
        // it returns null until another edit changes the text.
        if (id !in edited || editVersion(id) <= 0L || value == emitted[id]) return null
        return value
    }

    fun markEmitted(id: String, value: String) {
        emitted[id] = value
    }

    fun reconcile(fields: List<JsonElement>) {
        val fieldIds = fields.map { element ->
            element.jsonObject.getValue("id").jsonPrimitive.content
        }.toSet()
        // Keys are copied to a list first so entries can be removed while walking them.
        values.keys.toList().filter { it !in fieldIds }.forEach { stale ->
            values.remove(stale)
            edited.remove(stale)
            editVersions.remove(stale)
            emitted.remove(stale)
        }
        fields.forEach { element ->
            val field = element.jsonObject
            val id = field.getValue("id").jsonPrimitive.content
            if (id in edited &&
                field["kind"]?.jsonPrimitive?.content == "select"
            ) {
                // Drop the user's choice if it is no longer among the options.
                val options = field["options"]?.jsonArray ?: emptyList()
                val stillValid = options.any { option ->
                    option.jsonObject["value"].toString() == values[id]
                }
                if (!stillValid) {
                    edited.remove(id)
                    editVersions.remove(id)
                }
            }
            // Setting emitted to the initial value keeps a reset field from counting as pending.
            if (id !in edited) {
                val initialValue = moduleFieldInitialValue(field)
                values[id] = initialValue
                emitted[id] = initialValue
            }
        }
    }
}

internal fun moduleFieldJsonValue(field: JsonObject, value: String): JsonElement {
    // A blank value becomes JSON null for these kinds; text that is not valid JSON makes
    // parseToJsonElement throw.
    return when (field["kind"]?.jsonPrimitive?.content) {
        "select", "json", "checkbox" -> Json.parseToJsonElement(value.ifBlank { "null" })
        else -> JsonPrimitive(value)
    }
}

internal fun modulePanelConditionMatches(condition: JsonElement?, fields: List<JsonElement>, values: Map<String, String>): Boolean {
    val sourceValues = fields.mapNotNull { element ->
        val field = element.jsonObject
        val fieldId = field.getValue("id").jsonPrimitive.content
        // A field whose text cannot be converted is left out of the map instead of failing the
        // whole check.
        fieldId to (runCatching { moduleFieldJsonValue(field, values[fieldId] ?: moduleFieldInitialValue(field)) }.getOrNull() ?: return@mapNotNull null)
    }.toMap()
    return PanelContracts.matches(condition, sourceValues)
}

/** The fields the form shows: those whose visibleWhen condition (absent: always) matches the form. */
internal fun modulePanelVisibleFields(fields: List<JsonElement>, values: Map<String, String>): List<JsonElement> =
    fields.filter { modulePanelConditionMatches(it.jsonObject["visibleWhen"], fields, values) }

/**
 * An action runs only while nothing is in flight and its enabledWhen condition (absent: always) matches the form; one
 * that submits the fields (submitFields not false) also waits until every shown required field is filled in.
 */
internal fun actionEnabled(
    fields: List<JsonElement>,
    values: SnapshotStateMap<String, String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    actionDescriptor: JsonObject,
): Boolean = !busy.value && modulePanelConditionMatches(actionDescriptor["enabledWhen"], fields, values) &&
    (actionDescriptor["submitFields"]?.jsonPrimitive?.booleanOrNull == false || modulePanelVisibleFields(fields, values).none { element ->
        val field = element.jsonObject
        // A missing or blank value counts as unfilled.
        field["required"]?.jsonPrimitive?.booleanOrNull == true && values[field.getValue("id").jsonPrimitive.content].isNullOrBlank()
    })
