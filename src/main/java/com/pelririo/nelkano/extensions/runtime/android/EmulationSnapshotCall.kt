/*
 * Requests emulation.snapshot from the emulation service with an empty argument array and returns
 * its result.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal suspend fun AndroidExtensionOwner.emulationSnapshotCall(): JsonElement =
    emulation.call("emulation.snapshot", JsonArray(emptyList()))
