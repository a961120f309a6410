/*
 * Describes microphone support, a permission string and usable sample rates.
 */
package com.pelririo.nelkano.domain

data class MicrophoneInfo(
    val supported: Boolean,
    val permission: String,
    val sampleRates: List<Int>,
)
