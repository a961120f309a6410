package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.FrameBudget

// Converts a frame budget into a guest cycle count and a host work deadline.
object NdsFrameTiming {
    /**
     * Twice the value 33,513,982, so one nanosecond is about 0.067 cycles; 16,666,666 ns gives
     * 1,117,132 cycles.
     */
    private const val CLOCK_HZ = 33_513_982L * 2L
    private const val NOMINAL_NANOS = 16_666_666L
    private const val MAX_LATENESS_NANOS = NOMINAL_NANOS * 2L
    private const val DISPLAY_CAPTURE_NANOS = 1_000_000L
    private const val DISPLAY_GUARD_NANOS = NOMINAL_NANOS + DISPLAY_CAPTURE_NANOS

    data class Plan(val cycles: Int, val workNanos: Long)

    fun plan(budget: FrameBudget): Plan {
        /**
         * Only the upper bound is capped; a negative lateness shortens the frame, and the cycle
         * floor below keeps it at least one cycle.
         */
        val lateness = budget.latenessNanos.coerceAtMost(MAX_LATENESS_NANOS)
        val targetNanos = NOMINAL_NANOS + lateness
        val productNumerator = targetNanos * CLOCK_HZ
        // At least one guest cycle is always run, even when ahead of schedule.
        val cycles = (productNumerator / 1_000_000_000L).coerceAtLeast(1L)
        /**
         * With no lateness this is 17,666,666 ns; at the 33,333,332 ns cap it clamps to 20,000,000
         * ns.
         */
        val budgetNanos = (lateness + DISPLAY_GUARD_NANOS).coerceIn(2_000_000L, 20_000_000L)
        return Plan(cycles.toInt(), budgetNanos)
    }

    fun elapsedNanos(advancedCycles: Long): Long {
        // Integer division truncates, so a count below one nanosecond's worth of cycles reports
        // zero.
        return advancedCycles.coerceAtLeast(0L) * 1_000_000_000L / CLOCK_HZ
    }
}
