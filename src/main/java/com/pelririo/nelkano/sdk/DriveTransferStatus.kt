/*
 * Holds an immutable snapshot of a transfer's phase, byte progress, message and cancellability.
 */
package com.pelririo.nelkano.sdk

data class DriveTransferStatus(
    val id: String,
    val phase: String,
    val message: String,
    val doneBytes: Long,
    val totalBytes: Long,
    val cancellable: Boolean,
    val kind: String? = null
)
