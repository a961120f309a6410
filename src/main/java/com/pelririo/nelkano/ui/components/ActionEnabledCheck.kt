/*
 * Packages dialog state as a predicate that decides whether a given action object is enabled.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class ActionEnabledCheck(
  private val fields: List<JsonElement>,
  private val values: SnapshotStateMap<String, String>,
  private val busy: MutableState<Boolean>,
) : (JsonObject) -> Boolean {
  override fun invoke(action: JsonObject): Boolean {
    // The state holders themselves are passed, not their contents, so every call sees the current
    // values and busy flag rather than those present at construction.
    return `ModulePanelDialog_QQoCqRI$actionEnabled`(fields, values, busy, action)
  }
}
