/*
 * Bundles the dialog's fields, state holders, coroutine scope and onAction callback, so that one
 * call per action object runs `ModulePanelDialog_QQoCqRI$request`.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class RequestAction(
  private val fields: List<JsonElement>,
  private val values: SnapshotStateMap<String, String>,
  private val busy: MutableState<Boolean>,
  private val confirm: MutableState<JsonObject?>,
  private val visibleFields: List<JsonElement>,
  private val actionScope: CoroutineScope,
  private val error: MutableState<String?>,
  private val profilePrivacy: JsonObject,
  private val onAction: suspend (String, JsonObject) -> Unit,
) : (JsonObject) -> Unit {
  override fun invoke(action: JsonObject) {
    // The nine captured values go first, in declaration order, and the action goes last. The call
    // returns Unit, so the caller gets no result back, and any feedback must travel through the
    // captured holders or callbacks.
    `ModulePanelDialog_QQoCqRI$request`(fields, values, busy, confirm, visibleFields, actionScope, error, profilePrivacy, onAction, action)
  }
}
