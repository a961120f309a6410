/*
 * Passes a panel's id and JSON payload straight to the extension owner, suspending until it
 * returns.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

import kotlinx.serialization.json.JsonObject

internal suspend fun handlePanelAction(
    extensions: AndroidExtensionOwner,
    id: String,
    payload: JsonObject,
) = extensions.panelAction(id, payload)
