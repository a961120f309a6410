/*
 * Fetches the games from the owner, stores that same array as owner.gameSnapshot, then returns it
 * to the caller.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonArray

internal class GameSnapshotReader(
    private val owner: AndroidExtensionOwner,
) {
    suspend operator fun invoke(): JsonArray = owner.games().also { snapshot ->
        owner.gameSnapshot = snapshot
    }
}
