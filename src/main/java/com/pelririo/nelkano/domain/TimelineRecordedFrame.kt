/*
 * Pairs a frame number with its input and an optional state hash.
 */
package com.pelririo.nelkano.domain

data class TimelineRecordedFrame(
    val frame: Long,
    val input: TimelineInput,
    val stateSha256: String? = null,
)
