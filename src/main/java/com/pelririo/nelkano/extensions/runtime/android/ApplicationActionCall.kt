/*
 * Forwards an application action call, converting org.json arguments to kotlinx JSON.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

import org.json.JSONArray

/**
 * The conversion round-trips through the array's serialized text.
 */
internal suspend fun AndroidExtensionOwner.applicationActionCall(op: String, a: JSONArray): JsonElement =
    applicationActions.call(op, Json.parseToJsonElement(a.toString()).jsonArray)
