/*
 * Parses a package archive only after its digest equals the expected sha256 text; otherwise
 * throws.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.io.ByteArrayInputStream

suspend fun AndroidExtensionOwner.readVerifiedPackage(archive: ByteArray, sha256: String): VerifiedPackage {
    require(digest(archive) == sha256) { "module-sha256-mismatch" }
    return readPackage(ByteArrayInputStream(archive))
}
