/*
 * Immutable snapshot of an app update, defaulting to the IDLE phase with no release, message or
 * display.
 */
package com.pelririo.nelkano.application

data class AppUpdateState(
    val phase: AppUpdatePhase = AppUpdatePhase.IDLE,
    val release: AppRelease? = null,
    val received: Long = 0L,
    val message: String? = null, val show: Boolean = false,
)
