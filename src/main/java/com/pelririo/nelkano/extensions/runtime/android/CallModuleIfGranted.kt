/*
 * Forwards a module call with converted JSON arguments and the package's capabilities, passing
 * callModule a check that the grant is still current.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

/**
 * True only for this exact grant instance and a package absent from revokedGameMod.
 */
private fun AndroidExtensionOwner.isGrantCurrent(
  pkg: VerifiedPackage,
  grant: Any,
): Boolean = grants[pkg.id] === grant && pkg.id !in revokedGameMod

internal suspend fun AndroidExtensionOwner.callModuleIfGranted(
  pkg: VerifiedPackage,
  method: String,
  a: JSONArray,
  grant: Any,
) = platformFeatures.callModule(
  storageOwner(pkg), method,
  Json.parseToJsonElement(a.toString()).jsonArray,
  pkg.capabilities,
) { isGrantCurrent(pkg, grant) }
