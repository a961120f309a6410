/*
 * Reparses the argument array's text as a kotlinx JsonArray and forwards it to emulation.call,
 * without any package.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

internal suspend fun AndroidExtensionOwner.callEmulation(
  method: String,
  a: JSONArray,
) = emulation.call(
  method,
  Json.parseToJsonElement(a.toString()).jsonArray,
)
