/*
 * Verifies one index row's package by resolving its "file" entry under the owner's root directory.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.io.File

import org.json.JSONObject

internal class VerifyPackageRow(
    private val owner: AndroidExtensionOwner,
    private val row: JSONObject,
) {
    operator fun invoke(): VerifiedPackage =
        PackageVerifier.verify(File(owner.root, row.getString("file")))
}
