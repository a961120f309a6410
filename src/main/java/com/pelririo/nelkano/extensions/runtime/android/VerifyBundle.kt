/*
 * Reads a bundled .nelkmod asset fully into memory and verifies it with PackageVerifier.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.io.InputStream

internal fun AndroidExtensionOwner.verifyBundle(
    asset: String
): VerifiedPackage =
    PackageVerifier.verify(
        context.assets.open("extensions/$asset.nelkmod").use(InputStream::readBytes)
    )
