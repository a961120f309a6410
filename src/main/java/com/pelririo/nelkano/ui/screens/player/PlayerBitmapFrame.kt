/*
 * Pairs a video frame with its session and a frame number.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame

data class PlayerBitmapFrame(
    val session: SessionReference,
    val frame: VideoFrame,
    val frameNumber: Long,
)
