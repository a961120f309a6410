/*
 * Holds one sound request: its kind, an optional resource, volume, pitch and duration.
 */
package com.pelririo.nelkano.domain

data class SoundPlayback(
    val kind: String,
    val content: ResourceRef? = null,
    val volume: Int = 100,
    val pitch: Int = 100,
    val durationMs: Int = 0,
)
