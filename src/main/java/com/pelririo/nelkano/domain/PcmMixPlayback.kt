/*
 * Describes one clip's playback in a mix, with its start, position and length counted in frames.
 */
package com.pelririo.nelkano.domain

data class PcmMixPlayback(
    val id: String,
    val clipId: String,
    val startFrame: Long,
    val positionFrames: Long,
    val totalFrames: Long,
    val state: String,
)
