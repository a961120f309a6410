/*
 * Verifies a bundled extension, checks its author and id, then stores it.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.EssentialModules

internal suspend fun AndroidExtensionOwner.readBundleAuthor(
    bundle: String
): Pair<VerifiedPackage, String> {
    val verified = startupTrace.measure(bundle, "verify") { verifyBundle(bundle) }
    // The text is trimmed so that trailing newlines don't break the comparison.
    val bundledAuthor = context.assets.open("extensions/$bundle.author")
        .bufferedReader().use { it.readText().trim() }
    // A failed require throws IllegalArgumentException before writePackage, so nothing is written.
    require(verified.author == bundledAuthor) { "bundled-author-mismatch" }
    require(verified.id in EssentialModules) { "unexpected-essential-module" }
    writePackage(verified)
    return verified to bundledAuthor
}
