/*
 * Loads the saves during startup inside the owner's startup trace, under the labels host and
 * initial-saves, and caches the result in owner.saveSnapshot before returning it.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray

internal class InitialSavesLoader(
    private val owner: AndroidExtensionOwner,
) {
    suspend operator fun invoke(scope: CoroutineScope): JsonArray = owner.startupTrace.measure(
        "host",
        "initial-saves",
    ) {
        owner.saves().also { snapshot ->
            owner.saveSnapshot = snapshot
        }
    }
}
