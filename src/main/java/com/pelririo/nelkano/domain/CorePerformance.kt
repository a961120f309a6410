/*
 * Holds timings in nanoseconds for one window; emulation-thread CPU and GPU render times may be
 * null.
 */
package com.pelririo.nelkano.domain

data class CorePerformance(
    val windowNanos: Long,
    val emulationAndPresentationNanos: Long,
    val emulationThreadCpuNanos: Long?,
    val drawPreparationNanos: Long,
    val vulkanPreparationNanos: Long,
    val submitNanos: Long,
    val fenceWaitNanos: Long,
    val gpuRenderNanos: Long?,
)
