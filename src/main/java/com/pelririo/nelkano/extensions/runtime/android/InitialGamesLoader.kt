/*
 * Loads the games during startup inside the owner's startup trace, under the labels host and
 * initial-games, and caches the result in owner.gameSnapshot before returning it.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray

internal class InitialGamesLoader(
    private val owner: AndroidExtensionOwner,
) {
    suspend operator fun invoke(scope: CoroutineScope): JsonArray = owner.startupTrace.measure(
        "host",
        "initial-games",
    ) {
        owner.games().also { snapshot ->
            owner.gameSnapshot = snapshot
        }
    }
}
