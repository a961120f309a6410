/*
 * Command value with an optional picture, an optional paused state and a release flag that
 * defaults to false.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoFrame

data class TimelineCommandResult<T>(
    val value: T,
    val picture: VideoFrame? = null,
    val paused: Boolean? = null,
    val release: Boolean = false
)
