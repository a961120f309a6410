/*
 * Forwards an authorized platform call with converted JSON arguments, passing callAuthorized a
 * check that the grant is still current.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

/**
 * Compares by identity, so a replaced grant fails even if equal; a package in revokedGameMod also
 * fails.
 */
private fun AndroidExtensionOwner.isGrantCurrent(
  pkg: VerifiedPackage,
  grant: Any,
): Boolean = grants[pkg.id] === grant && pkg.id !in revokedGameMod

internal suspend fun AndroidExtensionOwner.callAuthorizedIfGranted(
  pkg: VerifiedPackage,
  method: String,
  a: JSONArray,
  grant: Any,
) = platformFeatures.callAuthorized(
  storageOwner(pkg), method,
  Json.parseToJsonElement(a.toString()).jsonArray,
) { isGrantCurrent(pkg, grant) }
