/*
 * Pairs a system and hour stamp with session count and active milliseconds.
 */
package com.pelririo.nelkano.application

data class UsageSample(
    val systemId: String,
    val hourEpochSeconds: Long,
    val sessions: Int,
    val activeMillis: Long,
)
