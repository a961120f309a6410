package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.UiContext

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ContextChangeTask(
  private val owner: AndroidExtensionOwner,
  private val key: String,
  private val context: UiContext,
  private val changed: Boolean,
) : LifecycleTask<Unit> {
  override suspend fun run() {
    if (owner.contexts[key] != context) return // a newer context for this key superseded this one
    if (changed) {
      // Deliver to every running runtime, not only this context's plugin.
      owner.runtimes.keys.toList().forEach { plugin ->
        try {
          val event = buildJsonObject {
            put("type", "context-changed")
            put("context", owner.contextJson(context))
          }.toString()
          // A non-null outcome means the plugin responded, so its cached views are dropped before
          // the refresh below.
          val outcome = owner.checkedCall(plugin, "onEvent", event)
          if (outcome != JsonNull) owner.viewCache.invalidate(setOf(plugin))
        } catch (error: Throwable) {
          // One plugin's failure is recorded without stopping delivery to the others.
          owner.fail(plugin, error)
        }
      }
    }
    // Redraw the views for this context.
    owner.refreshViews(views = mapOf(key to context), force = false)
  }
}
