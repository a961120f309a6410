package com.pelririo.nelkano.domain

data class FrameBudget(val latenessNanos: Long = 0L) {
    /**
     * Lateness can be zero but never negative; construction throws IllegalArgumentException
     * otherwise.
     */
    init { require(latenessNanos >= 0L) }
}
