/*
 * Reads a VerifiedPackage from an installed-package JSON record through readInstalledPackage.
 */
package com.pelririo.nelkano.extensions.runtime.android

import org.json.JSONObject

private fun AndroidExtensionOwner.readInstalledRecord(
    json: JSONObject
): VerifiedPackage =
    readInstalledPackage(json)
