package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.pelririo.nelkano.domain.VideoScreen
import kotlin.math.roundToInt

@Composable
private fun FrameSurface(
    screen: VideoScreen,
    modifier: Modifier,
    touch: Boolean,
    onTouch: (x: Int, y: Int, down: Boolean) -> Unit,
    stretch: Boolean = false
) {
    // Rebuilds the bitmap only when the pixel array or the frame size changes, not on every
    // recomposition.
    val image = remember(screen.argb, screen.width, screen.height) {
        frameImage(screen.width, screen.height, screen.argb)
    }
    Canvas(
        modifier = modifier.pointerInput(touch, stretch, screen.width, screen.height) {
            if (touch) awaitEachGesture { touchGesture(onTouch, screen, stretch) }
        }
    ) {
        // Fits the frame into the canvas (or fills it when stretching), centred,
        // with nearest-neighbour sampling.
        val scale = minOf(size.width / screen.width, size.height / screen.height)
        // With stretch the aspect ratio is ignored and the frame fills the canvas; otherwise both
        // sides use the smaller ratio, e.g. 320x240 into 1000x600 gives scale 2.5 and an 800x600
        // image.
        val drawnWidth = (if (stretch) size.width else screen.width * scale).roundToInt()
        val drawnHeight = (if (stretch) size.height else screen.height * scale).roundToInt()
        drawImage(
            image = image,
            dstOffset = IntOffset(
                ((size.width - drawnWidth) * 0.5f).roundToInt(),
                ((size.height - drawnHeight) * 0.5f).roundToInt()
            ),
            dstSize = IntSize(drawnWidth, drawnHeight),
            filterQuality = FilterQuality.None
        )
    }
}

private fun Modifier.lcdTouch(
    enabled: Boolean,
    width: Int,
    height: Int,
    onTouch: (x: Int, y: Int, down: Boolean) -> Unit
): Modifier = pointerInput(enabled, width, height) {
    // When disabled, the block returns at once and no pointer events are consumed.
    if (enabled) awaitEachGesture { lcdTouchGesture(onTouch, width, height) }
}
