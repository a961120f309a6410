/*
 * Sends the commands.ui operation through applicationActions, converting org.json arguments to a
 * kotlinx JsonArray.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

import org.json.JSONArray

/**
 * The arguments are serialized to text and then re-parsed.
 */
internal suspend fun AndroidExtensionOwner.uiCommandsCall(a: JSONArray): JsonElement =
    applicationActions.call("commands.ui", Json.parseToJsonElement(a.toString()).jsonArray)
