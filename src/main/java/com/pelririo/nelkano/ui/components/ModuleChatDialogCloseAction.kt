/*
 * Bundles the values needed to close a module chat dialog into a no-argument function object.
 * Calling it forwards all seven values by name to closeModuleChatDialog.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class ModuleChatDialogCloseAction(
    private val model: JsonObject,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val field: JsonObject,
    private val currentAction: State<suspend (String, JsonObject) -> Unit>,
    private val fieldId: String,
) : () -> Unit {
    /**
     * The draft and currentAction state holders are passed on as holders, not as their current
     * values, so the callee reads whatever they hold at close time.
     */
    override fun invoke() = closeModuleChatDialog(
        model = model,
        onClose = onClose,
        scope = scope,
        draft = draft,
        field = field,
        currentAction = currentAction,
        fieldId = fieldId,
    )
}
