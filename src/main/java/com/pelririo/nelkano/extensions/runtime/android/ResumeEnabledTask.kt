/*
 * On resume, queues recovery for packages that should run but have no runtime. It then persists,
 * and schedules recovery whether or not persisting succeeded.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.os.SystemClock
import java.util.concurrent.CancellationException

internal class ResumeEnabledTask(
    private val wasForeground: Boolean,
    private val owner: AndroidExtensionOwner
) {
    suspend fun resume() {
        val wasBackground = !wasForeground
        if (wasBackground) owner.updateFriendsForeground(true)
        owner.packages.values.forEach { vp ->
            val id = vp.id
            val essential = owner.essential(vp)
            // A package qualifies if it is essential, or is indexed as both enabled and
            // recoverable, and it has no runtime.
            if ((essential || owner.index.optJSONObject(id)?.optBoolean("enabled") == true) &&
                !owner.runtimes.containsKey(id) &&
                (essential || owner.index.optJSONObject(id)?.optBoolean("recoverable") == true)
            ) {
                if (!essential) owner.recoveryBudget.reset(id)
                // putIfAbsent keeps an earlier due time; a new one is now plus the budget delay.
                owner.pendingRecovery.putIfAbsent(id, SystemClock.elapsedRealtime() + owner.recoveryBudget.delayMillis(id))
            }
        }
        try {
            owner.persist()
        } catch (error: Exception) {
            // Cancellation is rethrown; other errors become the shown message.
            if (error is CancellationException) throw error
            owner.messages.value = error.message
        } finally {
            owner.scheduleRecovery()
        }
    }
}
