package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.ExtensionDataSnapshots

import kotlinx.serialization.json.JsonArray

/** Supplies the installed games snapshot to extensions. */
private class ExtensionGames(private val snapshots: ExtensionDataSnapshots) :
    suspend () -> JsonArray {
    /**
     * Each call asks the snapshots for a new games array.
     */
    override suspend fun invoke() = snapshots.games()
}
