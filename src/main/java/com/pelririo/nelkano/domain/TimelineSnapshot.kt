/*
 * Snapshot bytes with their SHA-256 string; data-class equality compares the array by reference.
 */
package com.pelririo.nelkano.domain

data class TimelineSnapshot(
    val bytes: ByteArray,
    val sha256: String,
)
