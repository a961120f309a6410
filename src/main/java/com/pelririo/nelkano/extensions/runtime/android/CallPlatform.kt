/*
 * Forwards a platform call under the package's storage owner, reparsing the argument array's text
 * into a kotlinx JsonArray, with no grant check.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

internal suspend fun AndroidExtensionOwner.callPlatform(
  pkg: VerifiedPackage,
  method: String,
  a: JSONArray,
) = platformFeatures.call(
  storageOwner(pkg), method,
  Json.parseToJsonElement(a.toString()).jsonArray,
)
