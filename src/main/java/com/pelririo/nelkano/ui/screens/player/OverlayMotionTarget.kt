/*
 * Result of OverlayMotion.target: point, unwrapped camera and animation duration.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.ui.geometry.Offset

internal data class OverlayMotionTarget(
    val point: Offset,
    val camera: OverlayCamera?,
    val durationMs: Int,
)
