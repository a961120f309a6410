/*
 * Clears the recovery job reference and reschedules if foreground and modules still await
 * recovery.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class RecoveryJobReset(private val owner: AndroidExtensionOwner) {
    operator fun invoke() {
        owner.recoveryJob = null
        if (owner.foreground && owner.pendingRecovery.isNotEmpty()) owner.scheduleRecovery()
    }
}
