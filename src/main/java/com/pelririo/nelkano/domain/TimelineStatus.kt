/*
 * Immutable snapshot of timeline state, compared field by field through data-class equality.
 */
package com.pelririo.nelkano.domain

/**
 * With no arguments: flags false, counts zero, error null.
 */
data class TimelineStatus(
    val active: Boolean = false,
    val frame: Long = 0,
    val oldestFrame: Long = 0,
    val newestFrame: Long = 0,
    val historyFrames: Int = 0,
    val historyBytes: Long = 0,
    val runaheadFrames: Int = 0,
    val rewinding: Boolean = false,
    val recording: Boolean = false,
    val replaying: Boolean = false,
    val error: String? = null,
)
