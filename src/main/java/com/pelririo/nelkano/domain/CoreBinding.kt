/*
 * Identifies an engine; the other fields default to 0, empty strings and false.
 */
package com.pelririo.nelkano.domain

data class CoreBinding(
    val engineId: String,
    val releaseCode: Long = 0,
    val stateCompatibilityId: String = "",
    val storageCompatibilityId: String = "",
    val external: Boolean = false,
)
