/*
 * Gives the dialog a (JsonObject) -> Unit callback that forwards an action object, together with
 * the captured fields and state, to `ModulePanelDialog_QQoCqRI$request`.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class RequestSubmit(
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
    // profilePrivacy is handed over as is, like every other captured value, because this class
    // neither reads nor alters anything it holds.
    `ModulePanelDialog_QQoCqRI$request`(fields, values, busy, confirm, visibleFields, actionScope, error, profilePrivacy, onAction, action)
  }
}
