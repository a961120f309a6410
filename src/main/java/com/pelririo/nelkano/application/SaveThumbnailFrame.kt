/*
 * Reduces an "nds" or "3ds" frame to a single-screen thumbnail, either its first screen or the top
 * half of a stacked frame. It returns null when the sizes don't match, and other systems pass
 * through unchanged.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoFrame

fun saveThumbnailFrame(
    systemId: String,
    frame: VideoFrame?,
): VideoFrame? {
    if (frame == null || systemId !in setOf("nds", "3ds")) return frame
    val screen = frame.screens.firstOrNull()
    // An explicit first screen is used when both dimensions are in 1..2048 and its pixel count
    // equals width times height.
    if ((screen?.width ?: 0) in 1..2048 && (screen?.height ?: 0) in 1..2048) {
        val expected = screen!!.width * screen.height
        if (screen.argb.size == expected) return VideoFrame(screen.width, screen.height, argb = screen.argb)
    }
    // Without a screen, the defaults are 256x192 for nds and 400x240 otherwise, and the frame must
    // be exactly that width and twice that height.
    val width = screen?.width ?: if (systemId == "nds") 256 else 400
    val height = screen?.height ?: if (systemId == "nds") 192 else 240
    val pixels = frame.argb ?: return null
    if (width !in 1..2048 || height !in 1..2048 || frame.width != width || frame.height != height * 2 || pixels.size != frame.width * frame.height) return null
    // Rows are stored in order, so the first width*height pixels form the top screen, for example
    // 256*192 = 49152.
    val topScreen = pixels.copyOfRange(0, width * height)
    return VideoFrame(width, height, argb = topScreen)
}
