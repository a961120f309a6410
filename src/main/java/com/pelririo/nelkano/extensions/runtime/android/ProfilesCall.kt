package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray

/**
 * The grant check is passed as a lambda, so it is re-evaluated at each use rather than fixed when
 * the call starts.
 */
internal suspend fun AndroidExtensionOwner.profilesCall(pkg: VerifiedPackage, method: String, args: JSONArray, grant: Any?): Any? {
    val s = storageOwner(pkg)
    val capabilities = pkg.capabilities
    // The call stays allowed only while the same grant is active and the package is not revoked
    return profiles.call(s, method, args, capabilities, { grants[pkg.id] === grant && pkg.id !in revokedGameMod })
}
