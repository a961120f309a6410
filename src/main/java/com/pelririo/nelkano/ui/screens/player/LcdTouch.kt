/*
 * Reports each gesture's first pointer as pressed positions, scaled straight onto a width by
 * height grid with no letterboxing. It always ends with a (0, 0, false) release, even when the
 * gesture is cancelled.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitLcdTouch(
    onTouch: (Int, Int, Boolean) -> Unit,
    width: Int,
    height: Int,
) {
    fun AwaitPointerEventScope.send(position: Offset, pressed: Boolean) {
        // Example: x = 300 on a 600 px wide surface with width 256 gives 128. The right edge would
        // give 256, so it is clamped to 255.
        onTouch(
            (position.x * width / size.width).toInt().coerceIn(0, width - 1),
            (position.y * height / size.height).toInt().coerceIn(0, height - 1),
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
                val change = event.changes.find { it.id == down.id }
                if (change?.pressed != true) break
                send(change.position, true)
                change.consume()
            }
        } finally {
            onTouch(0, 0, false)
        }
    }
}
