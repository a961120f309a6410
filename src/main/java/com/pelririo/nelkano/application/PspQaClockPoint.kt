/*
 * One sample of host time, guest time, instruction count and cumulative native PCM frame counters.
 */
package com.pelririo.nelkano.application

internal data class PspQaClockPoint(
    val hostNanos: Long,
    val guestUs: Long,
    val instructions: Long,
    val uncertaintyNanos: Long,
    val pcmProducedFrames: Long = 0L,
    val pcmDeliveredFrames: Long = 0L,
    val pcmDiscardedFrames: Long = 0L,
)
