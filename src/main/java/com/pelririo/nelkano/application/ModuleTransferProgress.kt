/*
 * Holds received and total counts and whether verification is under way.
 */
package com.pelririo.nelkano.application

data class ModuleTransferProgress(
    val received: Long,
    val total: Long,
    val verifying: Boolean = false
)
