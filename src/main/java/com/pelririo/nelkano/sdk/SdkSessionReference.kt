/*
 * Identifies an SDK session by id and generation, and data-class equality compares both fields.
 */
package com.pelririo.nelkano.sdk

data class SdkSessionReference(
    val id: String,
    val generation: Long
)
