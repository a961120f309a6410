/*
 * Snapshot of a session's mix clock: its epoch, an optional frame position and a paused flag.
 */
package com.pelririo.nelkano.domain

data class PcmMixClock(
    val session: SessionReference,
    val epoch: Long,
    val frame: Long?,
    val paused: Boolean,
)
