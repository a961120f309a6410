package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

internal suspend fun AndroidExtensionOwner.authorizedPortCall(pkg: VerifiedPackage, method: String, args: JSONArray, grant: Any?): Any? {
    val s = storageOwner(pkg)
    // Reparsing through the string form means any malformed or non-array input fails here, before
    // the authorized call is made.
    val root = Json.parseToJsonElement(args.toString()).jsonArray
    // The call stays allowed only while the same grant is active and the package is not revoked
    return platformFeatures.callAuthorized(s, method, root, { grants[pkg.id] === grant && pkg.id !in revokedGameMod })
}
