/*
 * Requests an emulation snapshot by calling emulation with an empty JSON argument array.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlin.collections.emptyList

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

suspend fun AndroidExtensionOwner.emulationSnapshot(): JsonElement = emulation.call(
    "emulation.snapshot",
    JsonArray(emptyList()),
)
