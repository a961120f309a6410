/*
 * Holds frame lateness in nanoseconds; construction rejects negative values through require.
 */
package com.pelririo.nelkano.domain

data class FrameBudget(val latenessNanos: Long = 0L) {
    init { require(latenessNanos >= 0L) }
}

/**
 * Roughly one sixtieth of a second, in nanoseconds.
 */
const val DEFAULT_FRAME_DURATION_NANOS: Long = 16_666_666L
