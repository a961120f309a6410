/*
 * Geometry and pixel helpers that turn a decoded video frame into something drawable.
 * playerScreenRectangle and chip8VideoRectangle both return [left, top, right, bottom] pixel
 * arrays, one for a general emulator screen and one for a CHIP-8 picture placed clear of the
 * controls. playerVideoScreen picks or builds the screen to draw, playerFrameAspectRatio gives the
 * ratio that sizes it, and screenRuntimeOverlays keeps only the overlay nodes for one screen.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Places a frame of aspect [ratio] in a width by height canvas; the result is rounded and is at
 * least 1 pixel wide and tall. Example: portrait 400x800, ratio 2, scale 1, not dual or custom
 * gives [0, 0, 400, 200].
 */
internal fun playerScreenRectangle(
    width: Int,
    height: Int,
    portrait: Boolean,
    ratio: Float,
    position: ControlPosition,
    dual: Boolean,
    custom: Boolean,
    stretch: Boolean = false,
    fillCanvas: Boolean = false,
): IntArray {
    val availableWidthDp = width.toFloat()
    val availableHeightDp = height.toFloat()
    // The reference layout is 1.58 times taller than wide in portrait and 1.58 times wider than
    // tall in landscape, and layoutScale shrinks it to fit the canvas.
    val layoutWidth = if (portrait) availableWidthDp else availableHeightDp * 1.58f
    val layoutHeight = if (portrait) 1.58f * availableWidthDp else availableHeightDp
    val layoutScale = min(availableWidthDp / layoutWidth, availableHeightDp / layoutHeight)
    val fit = min(layoutWidth, layoutHeight * ratio) *
        position.scale *
        layoutScale
    var frameWidth = fit
    var frameHeight = fit / ratio
    // fillCanvas wins over every other mode; the dual, non-custom case keeps the fit computed from
    // the scaled layout.
    if (fillCanvas) {
        frameWidth = availableWidthDp
        frameHeight = availableHeightDp
    } else if (!dual || custom) {
        frameWidth = min(availableWidthDp, availableHeightDp * ratio) *
            if (custom) position.scale else 1f
        frameHeight = frameWidth / ratio
    }
    // A value of 0.5 centres exactly; otherwise the value is applied to the smaller of the canvas
    // and the extent, and values above 0.5 also get the slack, so the far side stays anchored.
    // Example: available 1000, extent 800: 0.25 gives 200 and 0.75 gives 800.
    fun center(value: Float, available: Float, extent: Float): Float =
        if (abs(value - 0.5f) < 0.0001f) {
            available * 0.5f
        } else {
            min(available, extent) * value +
                if (value > 0.5f) max(0f, available - extent) else 0f
        }
    val left = if (custom) {
        availableWidthDp * position.x - frameWidth * 0.5f
    } else if (!stretch && dual) {
        center(position.x, availableWidthDp, layoutWidth * layoutScale) - frameWidth * 0.5f
    } else {
        (availableWidthDp - frameWidth) * 0.5f
    }
    // Custom placement may push the frame off the left edge when it is wider than the canvas,
    // while the other modes never go below 0.
    val minimumLeft = if (custom) min(0f, availableWidthDp - frameWidth) else 0f
    val clampedLeft = left.coerceIn(minimumLeft, max(0f, availableWidthDp - frameWidth))
    val top = if (custom) {
        availableHeightDp * position.y - frameHeight * 0.5f
    } else if (!dual && portrait) {
        0f
    } else if (!stretch && dual) {
        center(position.y, availableHeightDp, layoutHeight * layoutScale) - frameHeight * 0.5f
    } else {
        (availableHeightDp - frameHeight) * 0.5f
    }
    val minimumTop = if (custom) min(0f, availableHeightDp - frameHeight) else 0f
    val clampedTop = top.coerceIn(minimumTop, max(0f, availableHeightDp - frameHeight))
    val roundedLeft = clampedLeft.roundToInt()
    val roundedTop = clampedTop.roundToInt()
    val roundedWidth = frameWidth.roundToInt().coerceAtLeast(1)
    val roundedHeight = frameHeight.roundToInt().coerceAtLeast(1)
    return intArrayOf(roundedLeft, roundedTop, roundedLeft + roundedWidth, roundedTop + roundedHeight)
}

internal fun playerVideoScreen(
    frame: VideoFrame?,
    screenMode: Int,
): VideoScreen? =
    frame?.takeIf { it.surface == null }?.let { video ->
        if (video.screens.isNotEmpty()) {
            // Screen mode 2 selects the second screen when there is one. Otherwise the first is used.
            video.screens[if (screenMode == 2 && video.screens.size > 1) 1 else 0]
        } else {
            // Without separate screens, a frame is built from argb when present, else from the
            // boolean pixels as opaque white or black, with missing indices left black.
            VideoScreen(
                video.width,
                video.height,
                video.argb ?: IntArray(video.width * video.height) {
                    if (video.pixels.getOrElse(it) { false }) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
                },
            )
        }
    }

/**
 * Example: two 256x192 screens in mode 0 give 256/384 in portrait (stacked) and 512/192 in
 * landscape (side by side); with no frame the ratio is 2.
 */
internal fun playerFrameAspectRatio(
    frame: VideoFrame?,
    portrait: Boolean,
    screenMode: Int,
): Float = frame?.screens?.takeIf { it.size == 2 && screenMode == 0 }?.let { screens ->
    if (portrait) {
        (maxOf(screens[0].width, screens[1].width) /
            (screens[0].height + screens[1].height).toFloat())
    } else {
        (screens[0].width + screens[1].width).toFloat() /
            maxOf(screens[0].height, screens[1].height)
    }
} ?: frame?.screens?.takeIf { it.isNotEmpty() }?.let { screens ->
    val screen = screens[if (screenMode == 2 && screens.size > 1) 1 else 0]
    screen.width / screen.height.toFloat()
} ?: frame?.let { it.width / it.height.toFloat() } ?: 2f

// Nodes without a readable "screen" number belong to screen 0.
internal fun screenRuntimeOverlays(nodes: JsonArray, screen: Int): JsonArray =
    JsonArray(
        nodes.filter {
            (((it as? JsonObject)
                ?.get("screen") as? JsonPrimitive)
                ?.content
                ?.toIntOrNull() ?: 0) == screen
        },
    )

/**
 * The largest 2:1 rectangle (CHIP-8's 64x32 picture) that fits in a horizontal band of the canvas
 * free of controls, keeping [gap] pixels from them; centred in that band. Without a free band the
 * picture is fitted to the whole canvas. Returns [left, top, right, bottom] in pixels.
 */
internal fun chip8VideoRectangle(width: Int, height: Int, controls: Collection<IntArray>, gap: Int): IntArray {
    fun fit(top: Int, bottom: Int): IntArray {
        val w = minOf(width, (bottom - top) * 2)
        val h = w / 2
        val left = (width - w) / 2
        val y = top + (bottom - top - h) / 2
        return intArrayOf(left, y, left + w, y + h)
    }
    // Indices 1 and 3 are read as each control's top and bottom, widened by gap and clamped to the
    // canvas.
    val blocked = controls.map { (it[1] - gap).coerceIn(0, height) to (it[3] + gap).coerceIn(0, height) }
    // The sorted edges split the height into slices, each either fully free or overlapping some
    // control.
    val cuts = (blocked.flatMap { listOf(it.first, it.second) } + listOf(0, height)).distinct().sorted()
    var best: IntArray? = null
    var start: Int? = null
    // Consecutive free slices are joined into one band, which is closed and fitted when a blocked
    // slice follows it.
    cuts.zipWithNext().forEach { (top, bottom) ->
        val free = blocked.none { it.first < bottom && it.second > top }
        if (free && start == null) start = top
        if (!free && start != null) {
            // Only a strictly wider result replaces best, so on a tie the upper band is kept.
            fit(start!!, top).let { if (best == null || it[2] - it[0] > best!![2] - best!![0]) best = it }
            start = null
        }
    }
    // A band still open at the end runs to the bottom of the canvas.
    start?.let { fit(it, height).let { rect -> if (best == null || rect[2] - rect[0] > best!![2] - best!![0]) best = rect } }
    // A zero-width result or no free band falls back to the whole canvas.
    return best?.takeIf { it[2] > it[0] } ?: fit(0, height)
}
