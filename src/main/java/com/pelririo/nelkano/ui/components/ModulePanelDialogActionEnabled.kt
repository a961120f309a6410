/*
 * Adapts actionEnabled to a one-argument function over an action descriptor, capturing the form's
 * fields, values and busy flag so each action can be tested without passing the form state again.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ModulePanelDialogActionEnabled(
    private val fields: List<JsonElement>,
    private val values: SnapshotStateMap<String, String>,
    private val busy: MutableState<Boolean>,
) : Function1<JsonObject, Boolean> {
    override fun invoke(action: JsonObject): Boolean =
        actionEnabled(
            fields = fields,
            values = values,
            busy = busy,
            actionDescriptor = action,
        )
}
