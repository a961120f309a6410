/*
 * Stores nine pieces of dialog state and runs `ModulePanelDialog_QQoCqRI$request` for whatever
 * action object it is given.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class RequestRetry(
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
    // Each invocation passes the very same holder objects, so any state left in values, error or
    // confirm by one call is what the next call receives.
    `ModulePanelDialog_QQoCqRI$request`(fields, values, busy, confirm, visibleFields, actionScope, error, profilePrivacy, onAction, action)
  }
}
