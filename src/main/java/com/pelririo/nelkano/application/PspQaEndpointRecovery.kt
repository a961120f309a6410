/*
 * Holds nullable text results and a list of cleanup failure messages.
 */
package com.pelririo.nelkano.application

internal data class PspQaEndpointRecovery(
    val frozenNative: String?,
    val endpointHashes: String?,
    val failure: String?,
    val cleanupFailures: List<String>,
)
