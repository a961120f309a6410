/*
 * Handles pinch-zoom and pan on a gallery image. Each transform gesture updates the shared zoom,
 * kept between 1 and 5, and the shared offset, kept within the scaled screen's overflow.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.pelririo.nelkano.domain.VideoScreen

internal class GalleryZoomableImageGestures(
    private val width: Float,
    private val height: Float,
    private val screen: VideoScreen,
    private val fit: Float,
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, gestureZoom, _ ->
            val newZoom = (readZoom(zoom) * gestureZoom).coerceIn(1f, 5f)
            val center = Offset(width / 2f, height / 2f)
            val centered = centroid - center
            // Scales the offset around the gesture centroid so the point under the fingers stays
            // put, then adds the pan. For example, offset 0, centroid 100 right of center, zoom 1
            // to 2 gives (0-100)*2+100 = -100.
            val newOffset = (readOffset(offset) - centered) * (newZoom / readZoom(zoom)) + centered + pan
            // This is half the amount by which the scaled content overflows the viewport, floored
            // at 0, which locks smaller content centered. For example, (400*1*2-600)/2 = 100.
            val maxX = ((screen.width * fit * newZoom - width) / 2f).coerceAtLeast(0f)
            val maxY = ((screen.height * fit * newZoom - height) / 2f).coerceAtLeast(0f)
            writeOffset(offset, Offset(newOffset.x.coerceIn(-maxX, maxX), newOffset.y.coerceIn(-maxY, maxY)))
            writeZoom(zoom, newZoom)
        }
    }
}
