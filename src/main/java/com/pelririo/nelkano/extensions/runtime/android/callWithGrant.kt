/*
 * Forwards a method call to files under the package's storage owner, gated by the trailing check.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray

suspend fun AndroidExtensionOwner.callWithGrant(
    pkg: VerifiedPackage,
    method: String,
    args: JSONArray,
    grant: Any,
): Any? = files.call(storageOwner(pkg), method, args) {
    // Passes only for the identical stored grant object, and only while the package is not
    // revoked.
    grants[pkg.id] === grant && pkg.id !in revokedGameMod
}
