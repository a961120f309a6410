/*
 * Passes emulation calls on without taking a package or grant.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

/**
 * Converts the org.json arguments to a kotlinx JsonArray by serializing their text and parsing it
 * again.
 */
internal suspend fun AndroidExtensionOwner.emulationCall(method: String, args: JSONArray): Any? = emulation.call(method, Json.parseToJsonElement(args.toString()).jsonArray)
