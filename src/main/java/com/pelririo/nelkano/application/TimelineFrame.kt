/*
 * Pairs a picture with its frame number and a halt flag that defaults to false.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoFrame

data class TimelineFrame(
    val picture: VideoFrame,
    val frame: Long,
    val halt: Boolean = false
)
