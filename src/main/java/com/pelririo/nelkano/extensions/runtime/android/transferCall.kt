/*
 * Forwards a transfer call for the package's storage owner, along with the package's capabilities.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONArray

suspend fun AndroidExtensionOwner.transferCall(
    pkg: VerifiedPackage,
    method: String,
    args: JSONArray,
    grant: Any,
): Any = transfers.call(
    storageOwner(pkg),
    method,
    args,
    pkg.capabilities,
) {
    // Same check as callWithGrant: the identical stored grant object and no revocation.
    grants[pkg.id] === grant && pkg.id !in revokedGameMod
}
