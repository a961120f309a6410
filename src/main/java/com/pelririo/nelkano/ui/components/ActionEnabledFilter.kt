/*
 * Holds fields, values and busy so that a single-argument predicate can test any action JSON
 * against them.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class ActionEnabledFilter(
  private val fields: List<JsonElement>,
  private val values: SnapshotStateMap<String, String>,
  private val busy: MutableState<Boolean>,
) : (JsonObject) -> Boolean {
  override fun invoke(action: JsonObject): Boolean {
    // Returns exactly what `ModulePanelDialog_QQoCqRI$actionEnabled` returns for these captured
    // holders plus the given action.
    return `ModulePanelDialog_QQoCqRI$actionEnabled`(fields, values, busy, action)
  }
}
