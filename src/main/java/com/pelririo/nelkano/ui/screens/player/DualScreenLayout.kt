/*
 * Computes pixel rectangles as left, top, right, bottom for the top and bottom screens of a
 * dual-screen player. dualScreenRectangles first builds default slots: stacked and centred in
 * portrait, or fitted around the left-hand and right-hand input rectangles in landscape. It then
 * applies each screen's saved placement from controls, scaling and clamping the result into the
 * view. fitLcdInSlot separately centres an aspect-correct rectangle inside a given slot.
 */
package com.pelririo.nelkano.ui.screens.player

import kotlin.math.roundToInt

fun dualScreenRectangles(
    profile: String,
    width: Int,
    height: Int,
    density: Float,
    portrait: Boolean,
    controls: List<PlayerControl>,
    inputs: Map<String, IntArray>,
): List<IntArray> {
    // Spacing is 8 density-scaled pixels, never less than 1.
    val gap = (8f * density).roundToInt().coerceAtLeast(1)
    val nintendo3DsWide = profile == "N3DS"
    // Only the "N3DS" profile gets a 5:3 top screen; every other profile uses 4:3.
    val upperRatio = if (nintendo3DsWide) 5f / 3f else 4f / 3f
    val bottomRatio = 4f / 3f
    val rects = if (portrait) {
        val safe = width.toFloat()
        val vertical = height.toFloat()
        // Example at 1080x2400 with 4:3: min(842.4, 1024) gives a top width of 842.4.
        val topWidth = minOf(safe * 0.78f, vertical * 0.32f * upperRatio)
        val bottomWidth = minOf(safe * 0.48f, vertical * 0.22f * bottomRatio)
        val left = (width - topWidth) / 2
        // The bottom box starts one gap below the top box's derived height.
        listOf(
            box(left, vertical * 0.025f, topWidth, upperRatio),
            box((width - bottomWidth) / 2, vertical * 0.025f + topWidth / upperRatio + gap, bottomWidth, bottomRatio),
        )
    } else {
        // Top screen sits between the left-hand controls and the face buttons; bottom screen above the buttons.
        val leftControls = inputs.filterKeys { it in setOf("dpad", "stick-left", "l") }.values
        val rightRegion = inputs.filterKeys { it in setOf("r", "x", "y", "a", "b") }.values
        // Index 2 of an input rectangle is its right edge and index 0 its left edge. Without
        // matching inputs, the fallbacks are 21% and 73% of the width.
        val left = leftControls.maxOfOrNull { it[2] } ?: (width * 0.21f).roundToInt()
        val right = rightRegion.minOfOrNull { it[0] } ?: (width * 0.73f).roundToInt()
        val availableHeight = height * 0.86f
        val topTop = height * 0.02f
        val slotGap = gap * 2f
        val topWidth = minOf(right - left - slotGap, availableHeight * upperRatio).coerceAtLeast(1f)
        val topX = left + gap + ((right - left - slotGap - topWidth) / 2f)
        // The bottom screen must end one gap above the highest right-hand input.
        val buttonLimit = rightRegion.minOfOrNull { it[1] } ?: (height * 0.42f).roundToInt()
        val stackHeight = (buttonLimit - gap - topTop).coerceAtLeast(1f)
        val bottomWidth = minOf(width * 0.21f, stackHeight * bottomRatio)
        // The bottom screen centres on the "r" input, or on 84% of the width if there is none.
        val buttonCenterX = inputs["r"]?.let { (it[0] + it[2]) / 2f } ?: width * 0.84f
        listOf(
            box(topX, topTop, topWidth, upperRatio),
            box(buttonCenterX - bottomWidth / 2f, topTop, bottomWidth, bottomRatio),
        )
    }
    return rects.mapIndexed { index, rect ->
        val id = if (index == 0) "screen-top" else "screen-bottom"
        val control = controls.firstOrNull { it.id == id }
        val placement = (if (portrait) control?.portrait else control?.landscape)
            ?: ControlPosition(.5f, .5f, 1f, true)
        val rectWidth = (rect[2] - rect[0]).coerceAtLeast(1)
        val rectHeight = (rect[3] - rect[1]).coerceAtLeast(1)
        // The scale is capped so the rect fits the view: 400x300 in 1000x600 at scale 3 gives
        // min(3, 2.5, 2) = 2.
        val fitScale = minOf(placement.scale, minOf(width.toFloat() / rectWidth, height.toFloat() / rectHeight))
        val scaledWidth = (rectWidth * fitScale).roundToInt().coerceIn(1, width)
        val scaledHeight = (rectHeight * fitScale).roundToInt().coerceIn(1, height)
        // A position at exactly the centre means "not moved": keep the computed slot centre.
        val defaultCenter = placement.x == .5f && placement.y == .5f
        val centerX = if (defaultCenter) (rect[0] + rect[2]) / 2f else placement.x * width
        val centerY = if (defaultCenter) (rect[1] + rect[3]) / 2f else placement.y * height
        // Clamping keeps the rect inside the view. This is valid because the scaled size was
        // already limited to the view size.
        val left = (centerX - scaledWidth / 2f).roundToInt().coerceIn(0, width - scaledWidth)
        val top = (centerY - scaledHeight / 2f).roundToInt().coerceIn(0, height - scaledHeight)
        intArrayOf(left, top, left + scaledWidth, top + scaledHeight)
    }
}

/**
 * Height is derived from width divided by ratio, with width at least 1.
 */
private fun box(left: Float, top: Float, width: Float, ratio: Float): IntArray =
    intArrayOf(
        left.roundToInt(),
        top.roundToInt(),
        (left + width.coerceAtLeast(1f)).roundToInt(),
        (top + width.coerceAtLeast(1f) / ratio).roundToInt(),
    )

fun fitLcdInSlot(slot: IntArray, ratio: Float): IntArray {
    val availableWidth = slot[2] - slot[0]
    val availableHeight = slot[3] - slot[1]
    // For a 400x200 slot at 4:3, the width is min(400, 266.7) = 267, the height is 200, and the
    // left inset is 66.
    val width = minOf(availableWidth.toFloat(), availableHeight * ratio)
        .roundToInt()
        .coerceAtLeast(1)
    val height = (width / ratio).roundToInt().coerceAtLeast(1)
    val left = slot[0] + (availableWidth - width) / 2
    val top = slot[1] + (availableHeight - height) / 2
    return intArrayOf(left, top, left + width, top + height)
}
