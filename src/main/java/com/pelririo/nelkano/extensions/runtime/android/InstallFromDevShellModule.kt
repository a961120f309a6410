/*
 * Replaces a module with a package pushed from the dev shell and returns its status once it is
 * confirmed active. A running old version is stopped first. On failure, the old version is
 * reactivated only if it is still stored and not running. The review is dismissed if this package
 * is still pending.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.ModuleStatus

internal suspend fun AndroidExtensionOwner.installFromDevShellModule(
  wasActive: Boolean,
  id: String,
  old: VerifiedPackage?,
  pkg: VerifiedPackage,
  sha256: String
): ModuleStatus {
  try {
    try {
      if (wasActive) {
        clearModuleWork(id)
        stopModule(checkNotNull(old))
      }
      reviewLocalPackage(pkg)
      approveLocked(pkg, true)
      val status = state.value.singleOrNull { it.descriptor.id.value == id }
      val stored = packages[id]
      // Success needs the stored archive hash to equal sha256 and exactly one matching status that
      // is active with no error; otherwise the current message becomes the error text.
      check(stored?.archiveSha256 == sha256 && status?.active == true && status.error == null) {
        messages.value ?: "module-activation-failed"
      }
      return checkNotNull(status)
    } catch (error: Exception) {
      // Bring the previously active version back when it is still the stored one
      if (old != null && wasActive && packages[id]?.archiveSha256 == old.archiveSha256 && id !in runtimes) {
        try {
          activate(old, false)
          refreshViews()
          publish()
        } catch (rollbackError: Exception) {
          error.addSuppressed(rollbackError)
        }
      }
      throw error
    }
  } finally {
    if (pending === pkg) dismissReview()
  }
}
