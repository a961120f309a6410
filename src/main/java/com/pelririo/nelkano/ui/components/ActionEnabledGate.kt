/*
 * Binds dialog fields and state into a function object that checks one action object at a time.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class ActionEnabledGate(
  private val fields: List<JsonElement>,
  private val values: SnapshotStateMap<String, String>,
  private val busy: MutableState<Boolean>,
) : (JsonObject) -> Boolean {
  override fun invoke(action: JsonObject): Boolean {
    // Nothing is cached here, so each call consults the same shared values map and busy holder.
    return `ModulePanelDialog_QQoCqRI$actionEnabled`(fields, values, busy, action)
  }
}
