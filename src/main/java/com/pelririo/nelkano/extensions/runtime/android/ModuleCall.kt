package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray

internal suspend fun AndroidExtensionOwner.moduleCall(pkg: VerifiedPackage, method: String, args: JSONArray, grant: Any?): Any? {
    val s = storageOwner(pkg)
    // Same conversion as the authorized path, but the package capabilities are also forwarded to
    // the module.
    val root = Json.parseToJsonElement(args.toString()).jsonArray
    val capabilities = pkg.capabilities
    // The call stays allowed only while the same grant is active and the package is not revoked
    return platformFeatures.callModule(s, method, root, capabilities, { grants[pkg.id] === grant && pkg.id !in revokedGameMod })
}
