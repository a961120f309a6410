/*
 * Loads bundled extensions concurrently, one IO coroutine per bundle name, each through
 * readBundleAuthor.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope

/**
 * Results follow the input order, and awaitAll rethrows the first failure.
 */
private suspend fun AndroidExtensionOwner.loadBundles(
    scope: CoroutineScope,
    bundles: List<String>
): List<Pair<VerifiedPackage, String>> =
    bundles.map { bundle ->
        scope.async(Dispatchers.IO) { readBundleAuthor(bundle) }
    }.awaitAll()
