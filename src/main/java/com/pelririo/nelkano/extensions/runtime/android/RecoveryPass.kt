/*
 * Runs one recovery pass over packages in ModuleHooks order. It activates each pending module
 * whose retry time has passed and whose budget allows, then publishes state, and returns whether
 * any modules still wait.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.os.SystemClock

import java.util.concurrent.CancellationException

internal class RecoveryPass(
    private val owner: AndroidExtensionOwner,
) {
    suspend operator fun invoke(): Boolean {
        var changed = false
        ModuleHooks.order(owner.packages.values).forEach { pkg ->
            val id = pkg.id
            if (!owner.pendingRecovery.containsKey(id)) return@forEach
            val enabled = owner.index.optJSONObject(id)?.optBoolean("enabled") == true
            if (!enabled || owner.runtimes.containsKey(id)) {
                owner.pendingRecovery.remove(id)
                return@forEach
            }
            // Not yet due: the entry stays so a later pass retries it.
            if (owner.pendingRecovery.getValue(id) > SystemClock.elapsedRealtime()) return@forEach
            // Budget refused: the module leaves recovery instead of being retried.
            if (!owner.recoveryBudget.take(id, owner.essential(pkg))) {
                owner.pendingRecovery.remove(id)
                return@forEach
            }
            owner.pendingRecovery.remove(id)
            try {
                owner.refreshSnapshots()
                owner.activate(pkg)
                changed = true
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine stops; other errors go to fail.
                if (t is CancellationException) throw t
                owner.fail(id, t)
            }
        }
        if (changed) owner.refreshViews()
        owner.publish()
        return owner.pendingRecovery.isNotEmpty()
    }
}
