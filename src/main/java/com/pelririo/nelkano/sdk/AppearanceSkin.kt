/*
 * Holds one skin entry: owning module, identifier, display label and raw JSON model.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonObject

data class AppearanceSkin(
    val moduleId: ModuleId,
    val id: String,
    val label: String,
    val model: JsonObject,
)
