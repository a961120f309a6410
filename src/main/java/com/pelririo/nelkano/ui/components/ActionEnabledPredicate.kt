/*
 * Turns the enabled check for dialog actions into a value of type (JsonObject) -> Boolean that can
 * be passed around.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class ActionEnabledPredicate(
  private val fields: List<JsonElement>,
  private val values: SnapshotStateMap<String, String>,
  private val busy: MutableState<Boolean>,
) : (JsonObject) -> Boolean {
  override fun invoke(action: JsonObject): Boolean {
    // The four arguments go to `ModulePanelDialog_QQoCqRI$actionEnabled` in a fixed order, with
    // the action last.
    return `ModulePanelDialog_QQoCqRI$actionEnabled`(fields, values, busy, action)
  }
}
