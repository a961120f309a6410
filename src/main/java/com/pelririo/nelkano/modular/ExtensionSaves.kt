/*
 * Supplies the saves snapshot to extensions as a JSON array.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.ExtensionDataSnapshots

import kotlinx.serialization.json.JsonArray

private class ExtensionSaves(private val snapshots: ExtensionDataSnapshots) :
    suspend () -> JsonArray {
    /**
     * Each invocation calls saves() again instead of caching a result.
     */
    override suspend fun invoke() = snapshots.saves()
}
