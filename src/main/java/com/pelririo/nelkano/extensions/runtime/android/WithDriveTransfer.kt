/*
 * Calls the action with the package's storage owner key and returns the action's result.
 */
package com.pelririo.nelkano.extensions.runtime.android

private fun <R> AndroidExtensionOwner.withDriveTransfer(
    pkg: VerifiedPackage,
    action: (String) -> R,
): R = action(storageOwner(pkg))
