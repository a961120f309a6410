/*
 * Passes every argument unchanged to resolve and returns its string.
 */
package com.pelririo.nelkano.extensions.runtime.android

suspend fun AndroidExtensionOwner.resolveHostValue(
    pkg: VerifiedPackage,
    grant: Any,
    operation: String,
    id: String,
    synchronous: Boolean,
    authorized: Boolean,
): String = resolve(pkg, grant, operation, id, synchronous, authorized)
