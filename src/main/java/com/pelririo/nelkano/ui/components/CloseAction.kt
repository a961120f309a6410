/*
 * Captures the dismiss object, the close callback and all of the request state, so that a call
 * with no arguments runs the dialog's close path through `ModulePanelDialog_QQoCqRI$close`.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class CloseAction(
  private val dismiss: JsonObject,
  private val onClose: () -> Unit,
  private val busy: MutableState<Boolean>,
  private val fields: List<JsonElement>,
  private val values: SnapshotStateMap<String, String>,
  private val confirm: MutableState<JsonObject?>,
  private val visibleFields: List<JsonElement>,
  private val actionScope: CoroutineScope,
  private val error: MutableState<String?>,
  private val profilePrivacy: JsonObject,
  private val onAction: suspend (String, JsonObject) -> Unit,
) : () -> Unit {
  override fun invoke() {
    // All eleven captured values are forwarded in their declaration order. Keep this order in step
    // with the parameters of `ModulePanelDialog_QQoCqRI$close` whenever either one changes.
    `ModulePanelDialog_QQoCqRI$close`(dismiss, onClose, busy, fields, values, confirm, visibleFields, actionScope, error, profilePrivacy, onAction)
  }
}
