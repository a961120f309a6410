/*
 * Host and guest elapsed time over one interval, with debt and tolerance.
 */
package com.pelririo.nelkano.application

internal data class PspQaDebtWindow(
    val beginHostNanos: Long,
    val endHostNanos: Long,
    val guestUs: Long,
    val wallNanos: Long,
    val debtNanos: Long,
    val toleranceNanos: Long,
)
