/*
 * Describes one action a module is asked to run, with a session that may be null.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonObject

/**
 * Only the module, action id and session are required; payload defaults to an empty JSON object.
 */
data class ModuleAction(
    val moduleId: ModuleId,
    val actionId: String,
    val session: SdkSessionReference?,
    val gameId: String? = null,
    val systemId: String? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    val context: UiContext? = null
)
