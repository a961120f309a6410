/*
 * Snapshot of library status: install totals, import flag and optional error message.
 */
package com.pelririo.nelkano.application

data class RpgRtpState(
    val installed: Boolean = false,
    val packageName: String = "Standard",
    val fileCount: Int = 0,
    val bytes: Long = 0,
    val importing: Boolean = false,
    val message: String? = null
)
