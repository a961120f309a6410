/*
 * Lets a single JsonObject argument trigger the dialog's request path while the surrounding state
 * stays captured in nine private fields.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class RequestHandler(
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
    // invoke cannot suspend, yet onAction is a suspend function, and actionScope is the only
    // coroutine context handed along with it.
    `ModulePanelDialog_QQoCqRI$request`(fields, values, busy, confirm, visibleFields, actionScope, error, profilePrivacy, onAction, action)
  }
}
