/*
 * Answers every snapshot lookup with null, whatever name is given.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonArray

internal class EmptySnapshotHandler {
    suspend operator fun invoke(name: String): JsonArray? = null
}
