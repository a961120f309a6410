/*
 * Turns each gesture on a video surface into touch callbacks in screen pixel coordinates. Only the
 * first pointer down is tracked. Its down position and every later position are reported as
 * pressed until it lifts or goes missing. A final (0, 0, false) release is always sent, even when
 * the gesture is cancelled.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pelririo.nelkano.domain.VideoScreen
import kotlin.math.min

internal suspend fun PointerInputScope.awaitFrameSurfaceTouch(
    onTouch: (Int, Int, Boolean) -> Unit,
    screen: VideoScreen,
    stretch: Boolean,
) {
    // Maps a surface position to screen pixels; without stretch the frame is letterboxed and centered.
    fun AwaitPointerEventScope.send(position: Offset, pressed: Boolean) {
        val size = size
        // Uniform fit scale: a 1000x600 surface showing a 256x192 screen gives min(3.906, 3.125) =
        // 3.125, so the frame is 800 px wide with a 100 px bar on each side.
        val scale = min(size.width / screen.width.toFloat(), size.height / screen.height.toFloat())
        val x = if (stretch) {
            position.x * screen.width / size.width
        } else {
            (position.x - (size.width - screen.width * scale) * .5f) / scale
        }
        val y = if (stretch) {
            position.y * screen.height / size.height
        } else {
            (position.y - (size.height - screen.height * scale) * .5f) / scale
        }
        // Clamping moves touches that land in the bars to the nearest edge pixel.
        onTouch(
            x.toInt().coerceIn(0, screen.width - 1),
            y.toInt().coerceIn(0, screen.height - 1),
            pressed,
        )
    }
    awaitEachGesture {
        val down = awaitFirstDown()
        try {
            send(down.position, true)
            down.consume()
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change?.pressed != true) break
                send(change.position, true)
                change.consume()
            }
        } finally {
            onTouch(0, 0, false)
        }
    }
}
