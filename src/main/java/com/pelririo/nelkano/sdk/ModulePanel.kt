/*
 * Pairs a module with a JSON model and a UI context for a panel.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonObject

data class ModulePanel(
    val moduleId: ModuleId,
    val model: JsonObject,
    val context: UiContext
)
