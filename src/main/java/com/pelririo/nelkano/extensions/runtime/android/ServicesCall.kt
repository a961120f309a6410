package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray

/**
 * Unlike profilesCall, no capabilities are forwarded; storage is still scoped to the package.
 */
internal suspend fun AndroidExtensionOwner.servicesCall(pkg: VerifiedPackage, method: String, args: JSONArray, grant: Any?): Any? {
    val s = storageOwner(pkg)
    // The call stays allowed only while the same grant is active and the package is not revoked
    return services.call(s, method, args, { grants[pkg.id] === grant && pkg.id !in revokedGameMod })
}
