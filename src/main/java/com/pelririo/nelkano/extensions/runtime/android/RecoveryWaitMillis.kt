/*
 * Returns the milliseconds until the earliest pending recovery deadline, clamped to 0..1000, or
 * null when nothing is pending.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.os.SystemClock

private fun AndroidExtensionOwner.recoveryWaitMillis(): Long? {
    val deadline = pendingRecovery.values.minOrNull() ?: return null
    return (deadline - SystemClock.elapsedRealtime()).coerceIn(0L, 1_000L)
}
