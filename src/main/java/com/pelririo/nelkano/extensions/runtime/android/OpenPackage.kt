/*
 * Reads a package from a content URI; if the resolver returns no stream, it throws
 * IllegalStateException.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.net.Uri

private fun AndroidExtensionOwner.openPackage(uri: Uri): VerifiedPackage =
    context.contentResolver.openInputStream(uri)?.let(::readPackage)
        ?: error("package-open-failed")
