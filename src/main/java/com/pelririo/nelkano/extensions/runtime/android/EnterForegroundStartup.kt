/*
 * Brings the runtime to the foreground by reinstalling the five bundled essential modules, then
 * activating enabled packages and starting the runtime ticker. startupState stays false until the
 * finally block, which sets it and presentationState true even when a step throws.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.EssentialModules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AndroidExtensionOwner.enterForegroundStartup() {
  startupState.value = false
  try {
    listOf("basics", "appearance", "control-editor", "friends", "multiplayer").forEach { essentialModule ->
      val (installedPackage, bundledAuthor) = withContext(Dispatchers.IO) {
        loadBundledPackage(app, essentialModule)
      }
      // A bundled package whose author differs, or whose id is not in EssentialModules, aborts the
      // whole startup with an IllegalArgumentException.
      require(installedPackage.author == bundledAuthor && installedPackage.id in EssentialModules) { "bundled-author-mismatch" }
      essentialAuthors[installedPackage.id] = bundledAuthor
      writePackage(installedPackage)
      packages[installedPackage.id] = installedPackage
      index.put(installedPackage.id, record(installedPackage, true))
    }
    persist()
    refreshSnapshots()
    ModuleHooks.order(packages.values).forEach { pkg ->
      if (index.optJSONObject(pkg.id)?.optBoolean("enabled") == true && pkg.id !in runtimes) {
        // A failed activation is reported through fail and does not stop the remaining packages.
        runCatching { activate(pkg) }.onFailure { error -> fail(pkg.id, error) }
      }
    }
    runtimeTicker.start()
    refreshViews()
    publish()
  } finally {
    startupState.value = true
    presentationState.value = true
  }
}
