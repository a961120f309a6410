/*
 * Turns successive overlay positions plus an optional wrapping camera reading into animation
 * targets, each with a point and a duration. Each target call reads and then replaces the stored
 * previous target and last-movement time, so calls for one overlay must arrive in time order.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.roundToInt

internal class OverlayMotion {
    /**
     * The last returned target; its unwrapped camera is the reference that the next call unwraps
     * against.
     */
    private var previous: OverlayMotionTarget? = null
    /**
     * Time of the last call that moved the point, or of the first call.
     */
    private var lastMovementMs: Long? = null

    fun target(
        x: Float,
        y: Float,
        camera: OverlayCamera?,
        nowMs: Long,
    ): OverlayMotionTarget {
        val base = previous
        val baseCamera = base?.camera
        // Unwrapping applies only when both readings share addresses and modulus; otherwise the
        // raw camera is kept.
        val sameCameraDomain = baseCamera != null &&
            camera != null &&
            baseCamera.xAddress == camera.xAddress &&
            baseCamera.yAddress == camera.yAddress &&
            baseCamera.modulus == camera.modulus
        val trackedCamera = if (sameCameraDomain && camera != null && baseCamera != null) {
            camera.copy(
                x = unwrap(camera, camera.x, baseCamera.x),
                y = unwrap(camera, camera.y, baseCamera.y),
            )
        } else {
            camera
        }
        // Adds the whole modulus turns chosen by unwrap: with modulus 256, previous x 250 and new
        // x 4, unwrap gives 260, so the target shifts by 256.
        val targetX = x + (trackedCamera?.x ?: 0f) - (camera?.x ?: 0f)
        val targetY = y + (trackedCamera?.y ?: 0f) - (camera?.y ?: 0f)
        var target = Offset(targetX, targetY)
        if (sameCameraDomain && base != null &&
            abs(target.x - base.point.x) < .01f &&
            abs(target.y - base.point.y) < .01f
        ) {
            target = base.point
        }
        val moved = base != null && target != base.point
        val actualGap = lastMovementMs?.let { nowMs - it }
        // A 200 ms gap gives 220 + 16 = 236 ms; gaps outside 40 to 800 ms keep the previous
        // duration.
        val duration = if (!sameCameraDomain || !moved || actualGap == null || actualGap !in 40L..800L) {
            base?.durationMs ?: 100
        } else {
            ((actualGap * 1.10).roundToInt() + 16).coerceIn(100, 350)
        }
        if (moved || base == null) lastMovementMs = nowMs
        previous = OverlayMotionTarget(
            point = target,
            camera = trackedCamera,
            durationMs = if (actualGap != null && actualGap > 800 && moved) 100 else duration,
        )
        return previous!!
    }

    // Shifts value by whole multiples of the camera modulus so it lands closest to previous.
    private fun unwrap(camera: OverlayCamera, value: Float, previous: Float): Float {
        val modulus = camera.modulus.toFloat()
        val turns = ((previous - value) / modulus).roundToInt()
        return value + turns * modulus
    }
}
