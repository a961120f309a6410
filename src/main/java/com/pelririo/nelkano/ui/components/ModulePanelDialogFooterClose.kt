/*
 * Supplies a no-argument close callback with the same captured values as
 * ModulePanelDialogContentClose, forwarding them unchanged to close.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ModulePanelDialogFooterClose(
    private val dismiss: JsonObject,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val fields: List<JsonElement>,
    private val values: SnapshotStateMap<String, String>,
    private val confirm: MutableState<JsonObject>,
    private val visibleFields: List<JsonElement>,
    private val actionScope: CoroutineScope,
    private val errorState: MutableState<String>,
    private val profilePrivacy: JsonObject,
    private val onAction: suspend (String, JsonObject) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments go by position here, so this list must follow close's parameter order exactly;
        // swapping two entries of the same type, such as fields and visibleFields or dismiss and
        // profilePrivacy, would still compile but pass the wrong value.
        close(
            dismiss,
            onClose,
            busy,
            fields,
            values,
            confirm,
            visibleFields,
            actionScope,
            errorState,
            profilePrivacy,
            onAction,
        )
    }
}
