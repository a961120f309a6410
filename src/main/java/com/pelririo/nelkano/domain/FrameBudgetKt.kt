@file:JvmName("FrameBudgetKt")

package com.pelririo.nelkano.domain

/**
 * One frame at about 60 Hz: 1_000_000_000 / 60 = 16_666_666 ns, truncated.
 */
const val DEFAULT_FRAME_DURATION_NANOS: Long = 16_666_666L
