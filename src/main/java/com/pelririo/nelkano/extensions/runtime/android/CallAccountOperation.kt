/*
 * Reparses the org.json array's text into a kotlinx JsonArray, then passes it with the package's
 * storage owner to accountOperations.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

internal suspend fun AndroidExtensionOwner.callAccountOperation(
  pkg: VerifiedPackage,
  method: String,
  a: JSONArray,
) = accountOperations(
  storageOwner(pkg), method,
  Json.parseToJsonElement(a.toString()).jsonArray,
)
