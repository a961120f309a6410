/*
 * Supplies the saves snapshot for one game id string as a JSON array.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.ExtensionDataSnapshots

import kotlinx.serialization.json.JsonArray

private class ExtensionSavesFor(private val snapshots: ExtensionDataSnapshots) :
    suspend (String) -> JsonArray {
    /**
     * Each call is delegated to savesFor with the id unchanged.
     */
    override suspend fun invoke(gameId: String) = snapshots.savesFor(gameId)
}
