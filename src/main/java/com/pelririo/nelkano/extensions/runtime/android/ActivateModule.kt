/*
 * Activates a verified package with skipViews false, so views are not skipped.
 */
package com.pelririo.nelkano.extensions.runtime.android

private suspend fun AndroidExtensionOwner.activateModule(verified: VerifiedPackage) {
    activate(
        verified,
        skipViews = false
    )
}
