/*
 * A lifecycle task that approves the owner's pending verified package through approveLocked, and
 * does nothing when nothing is pending.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class ApproveTask(
  private val owner: AndroidExtensionOwner,
) : LifecycleTask<Unit> {
  override suspend fun run() {
    val vp = owner.pending ?: return
    owner.approveLocked(vp, true)
  }
}
