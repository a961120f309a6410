/*
 * Usage totals for a system: session count and active milliseconds, both starting at zero.
 */
package com.pelririo.nelkano.application

data class SystemUsage(
    val sessions: Long = 0,
    val activeMillis: Long = 0
)
