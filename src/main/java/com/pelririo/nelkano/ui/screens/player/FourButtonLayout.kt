/*
 * Moves control boxes, stored as [left, top, right, bottom] pixel arrays keyed by id, so that a
 * profile's four face buttons form a diamond. applyFourButtonLayout changes nothing unless those
 * buttons and the profile's other visible controls still sit at their default positions. Portrait
 * recentres the diamond and may lift the right stick. Landscape places the face buttons, dpad,
 * shoulders, sticks and Start/Select in dp measured from the screen edges, and dp() converts them
 * to pixels. stackRpgMakerShoulders places l2/r2 above l/r for RPG_MAKER, and every move keeps
 * each box's size.
 */
package com.pelririo.nelkano.ui.screens.player

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Entries are read as top, left, right and bottom of the diamond; an unknown profile gives an
 * empty list, and the layout then returns without changes.
 */
internal fun fourButtonIds(profile: String): List<String> = when (profile) {
    "SWITCH", "GAMECUBE", "NDS", "N3DS", "RPG_MAKER" -> listOf("x", "y", "a", "b")
    "PS1" -> listOf("triangle", "square", "circle", "cross")
    "PSP" -> listOf("y", "x", "a", "b")
    else -> emptyList()
}

internal fun applyFourButtonLayout(
    controls: List<PlayerControl>,
    boxes: MutableMap<String, IntArray>,
    width: Int,
    height: Int,
    density: Float,
    portrait: Boolean,
    leftSystemInset: Float = 0f,
    rightSystemInset: Float = 0f,
) {
    val profile = controls.firstOrNull()?.profile ?: return
    val ordered = fourButtonIds(profile)
    if (ordered.isEmpty()) return
    // Each id must match a control; if any of the four is missing, the function returns.
    val found = ordered.mapNotNull { id -> controls.firstOrNull { it.id == id } }
    if (found.size != 4) return
    if (found.any { !matchesDefault(profile, portrait, it) }) return
    // Also returns if any visible default of this profile, other than SCREEN and SYSTEM_ACTION
    // kinds, is absent from controls or has moved, so one customised control keeps the user's
    // whole layout.
    val anySaved = playerControls.filter {
        it.profile == profile && it.kind !in setOf("SCREEN", "SYSTEM_ACTION") && applyPosition(portrait, it).visible
    }.any { saved -> controls.firstOrNull { it.id == saved.id }?.let { matchesDefault(profile, portrait, it) } != true }
    if (anySaved) return

    if (portrait) {
        val faces = ordered.map { boxes.getValue(it) }
        // Radius is half the largest side among the four face boxes.
        val radius = faces.maxOf { max(it[2] - it[0], it[3] - it[1]) } / 2f
        // Half the spacing between the left and right faces, raised to at least one diameter plus
        // a 4dp gap (minimum 1px); with centres at 200 and 400, 100px boxes and density 2 this
        // gives max(100, 108) = 108.
        val pitch = ((faces[2].centerX() - faces[1].centerX()) / 2f)
            .coerceAtLeast(radius * 2f + (4 * density).roundToInt().coerceAtLeast(1))
        // The diamond spans 2*(pitch+radius) on each axis; returning here also keeps the coerceIn
        // ranges below non-empty, since coerceIn throws when min exceeds max.
        if (width.toFloat() < 2f * (pitch + radius) || height.toFloat() < 2f * (pitch + radius)) return
        val cx = ((faces[1].centerX() + faces[2].centerX()) / 2f)
            .coerceIn(pitch + radius, width - pitch - radius)
        val cy = ((faces[1].centerY() + faces[2].centerY()) / 2f)
            .coerceIn(pitch + radius, height - pitch - radius)
        place(boxes, ordered[0], cx, cy - pitch)
        place(boxes, ordered[1], cx - pitch, cy)
        place(boxes, ordered[2], cx + pitch, cy)
        place(boxes, ordered[3], cx, cy + pitch)
        // Lift the right stick above the face buttons when it now overlaps them.
        boxes["stick-right"]?.let { stick ->
            val overlaps = faces.any { it[0] < stick[2] && stick[0] < it[2] && it[1] < stick[3] && stick[1] < it[3] }
            if (overlaps) {
                val stickHeight = stick[3] - stick[1]
                val minY = faces.minOf { it[1] }
                // The stick's bottom goes 4dp above the highest face top, clamped so it never goes
                // above the screen.
                stick[1] = (minY - (4 * density).roundToInt() - stickHeight).coerceAtLeast(0)
                stick[3] = stick[1] + stickHeight
            }
        }
        return
    }

    val dpW = width / density
    val dpH = height / density
    // A side inset lowers the minimum short edge from 220dp to 200dp.
    val shortEdgeMin = if (leftSystemInset > 0f || rightSystemInset > 0f) 200f else 220f
    if (dpW < 560f || dpH < shortEdgeMin) return
    // The diamond centre stays at least 128dp from the right edge, or inset+76 if that is larger;
    // dpW 800 with inset 60 gives 800 - 136 = 664.
    val faceRight = dpW - max(128f, rightSystemInset + 76f)
    val faceBottom = dpH - 80f
    val faceSpacing = 52f
    dp(density, boxes, ordered[0], faceRight, faceBottom - faceSpacing)
    dp(density, boxes, ordered[1], faceRight - faceSpacing, faceBottom)
    dp(density, boxes, ordered[2], faceRight + faceSpacing, faceBottom)
    dp(density, boxes, ordered[3], faceRight, faceBottom + faceSpacing)

    // half() returns half the width (axis 0) or half the height (axis 1) in dp, or 0 when the id
    // has no box.
    val dpadHalf = half(boxes, density, "dpad", 0)
    val dpadLeft = max(4f, leftSystemInset) + dpadHalf
    // The dpad top edge minus 4dp; shoulders are placed with their bottoms here.
    val leftShoulderY = dpH - 2f * dpadHalf - 4f
    val dpadTop = dpH - dpadHalf - 4f
    dp(density, boxes, "dpad", dpadLeft, dpadTop)
    // The first id is shifted 35dp left of the shoulder centre and the second 35dp right.
    val leftTriggers = when {
        boxes.containsKey("l2") -> listOf("l2", "l1")
        boxes.containsKey("zl") -> listOf("zl", "l")
        else -> listOf("l")
    }
    val rightTriggers = when {
        boxes.containsKey("r2") -> listOf(if (boxes.containsKey("r1")) "r1" else "r", "r2")
        boxes.containsKey("zr") -> listOf("r", "zr")
        else -> listOf("r")
    }
    // With a left inset of 40 and a first-trigger half-width of 20, this is 95, so that trigger's
    // centre lands at 60 and its left edge exactly at the inset.
    val triggerRight = if (leftSystemInset > 0f) {
        leftSystemInset + 35f + half(boxes, density, leftTriggers.first(), 0)
    } else {
        0f
    }
    val leftShoulderX = if (leftTriggers.size == 1) dpadLeft else max(dpadLeft, max(72f, triggerRight))
    if (profile == "RPG_MAKER") {
        // RPG_MAKER gets single l and r, each with its bottom edge 4dp above its reference line.
        dp(density, boxes, "l", dpadLeft, leftShoulderY - 4f - half(boxes, density, "l", 1))
        dp(density, boxes, "r", faceRight, dpH - 156f - 4f - half(boxes, density, "r", 1))
    } else {
        val leftShoulder = 35f
        val rightShoulder = 35f
        leftTriggers.forEachIndexed { index, id ->
            val dx = when {
                leftTriggers.size == 1 -> 0f
                index == 0 -> -leftShoulder
                else -> leftShoulder
            }
            dp(density, boxes, id, leftShoulderX + dx, leftShoulderY - 4f - half(boxes, density, id, 1))
        }
        rightTriggers.forEachIndexed { index, id ->
            val dx = when {
                rightTriggers.size == 1 -> 0f
                index == 0 -> -rightShoulder
                else -> rightShoulder
            }
            // Right shoulders keep their bottom edges 160dp above the screen bottom, around the
            // face column.
            dp(density, boxes, id, faceRight + dx, dpH - 156f - 4f - half(boxes, density, id, 1))
        }
    }

    // Either naming of each stick is accepted.
    val leftStickId = listOf("left-stick", "stick-left").firstOrNull(boxes::containsKey)
    val rightStickId = listOf("right-stick", "stick-right").firstOrNull(boxes::containsKey)
    if (leftStickId != null) {
        // On NDS/N3DS the stick goes above the dpad with l above it, when both fit with 12dp to
        // spare; otherwise the stick sits right of the dpad along the bottom.
        if (profile in setOf("NDS", "N3DS") && leftShoulderY >= 2f * half(boxes, density, leftStickId, 1) + 2f * half(boxes, density, "l", 1) + 12f) {
            val stickCenter = leftShoulderY - 4f - half(boxes, density, leftStickId, 1)
            dp(density, boxes, leftStickId, dpadLeft, stickCenter)
            dp(density, boxes, "l", dpadLeft, stickCenter - half(boxes, density, leftStickId, 1) - 4f - half(boxes, density, "l", 1))
        } else {
            dp(density, boxes, leftStickId, dpadLeft + dpadHalf + 4f + half(boxes, density, leftStickId, 0), dpH - half(boxes, density, leftStickId, 1) - 4f)
        }
    }
    if (rightStickId != null) {
        val stickHalf = half(boxes, density, rightStickId, 0)
        // The stick's right edge ends 28dp left of the left face button's centre.
        dp(density, boxes, rightStickId, faceRight - faceSpacing - 24f - 4f - stickHalf, dpH - half(boxes, density, rightStickId, 1) - 4f)
    }
    // Start/Select sit centred between the left and right clusters when there is room for them,
    // otherwise they are centred on the screen and lifted higher.
    val dpadRight = dpadLeft + dpadHalf
    val capLeft = if (profile !in setOf("NDS", "N3DS") && leftStickId != null)
        dpadRight + 8f + 2f * half(boxes, density, leftStickId, 0)
    else dpadRight + 4f
    val capRight = if (rightStickId != null)
        faceRight - faceSpacing - 24f - 8f - 2f * half(boxes, density, rightStickId, 0)
    else faceRight - faceSpacing - 24f - 4f
    val capWidth = capRight - capLeft
    // With capLeft 300 and capRight 480 the width is 180, so the centre is 390 and select/start
    // land at 352 and 428.
    val originalCenter = if (capWidth >= 148f) (capLeft + capRight) / 2f else dpW / 2f
    val selectTop = dpH - if (capWidth >= 148f) 20f else 130f
    dp(density, boxes, "select", originalCenter - 38f, selectTop)
    dp(density, boxes, "start", originalCenter + 38f, selectTop)
}

private fun applyPosition(portrait: Boolean, control: PlayerControl): ControlPosition =
    if (portrait) control.portrait else control.landscape

/**
 * Returns false when playerControls has no entry with this profile and id.
 */
private fun matchesDefault(profile: String, portrait: Boolean, control: PlayerControl): Boolean {
    val default = playerControls.firstOrNull { it.profile == profile && it.id == control.id }
        ?: return false
    return applyPosition(portrait, control) == applyPosition(portrait, default)
}

/**
 * Recentres the box on (cx, cy) in pixels, rounding left and top and keeping the size; ids without
 * a box are ignored.
 */
private fun place(boxes: MutableMap<String, IntArray>, id: String, cx: Float, cy: Float) {
    val box = boxes[id] ?: return
    val width = box[2] - box[0]
    val height = box[3] - box[1]
    box[0] = (cx - width / 2f).roundToInt()
    box[1] = (cy - height / 2f).roundToInt()
    box[2] = box[0] + width
    box[3] = box[1] + height
}

private fun IntArray.centerX(): Float = (this[0] + this[2]) / 2f
private fun IntArray.centerY(): Float = (this[1] + this[3]) / 2f

private fun dp(density: Float, boxes: MutableMap<String, IntArray>, id: String, cx: Float, cy: Float) =
    place(boxes, id, cx * density, cy * density)

private fun half(boxes: MutableMap<String, IntArray>, density: Float, id: String, axis: Int): Float =
    boxes[id]?.let { (it[axis + 2] - it[axis]) / density / 2f } ?: 0f

/**
 * For the RPG_MAKER profile, stacks each second-level shoulder (l2/r2) horizontally centred
 * directly above its top shoulder with a 4dp gap, as long as both are still at their default
 * positions. This is a no-op for every other profile.
 */
internal fun stackRpgMakerShoulders(
    controls: List<PlayerControl>,
    boxes: MutableMap<String, IntArray>,
    density: Float,
    portrait: Boolean,
) {
    if (controls.firstOrNull()?.profile != "RPG_MAKER") return
    // Gap of 4dp in pixels, never below 1.
    val gapPx = (4f * density).roundToInt().coerceAtLeast(1)

    // When all four shoulders are at their defaults, align l and r to the same top edge.
    if (listOf("l", "l2", "r", "r2").all { stackable(controls, portrait, it) }) {
        // Both tops move to the higher of the two, so the lower shoulder rises.
        val topY = min(boxes.getValue("l")[1], boxes.getValue("r")[1])
        listOf("l", "r").forEach { id ->
            val box = boxes.getValue(id)
            val height = box[3] - box[1]
            box[1] = topY
            box[3] = topY + height
        }
    }

    listOf("l" to "l2", "r" to "r2").forEach { (top, low) ->
        if (!stackable(controls, portrait, top) || !stackable(controls, portrait, low)) return@forEach
        val topBox = boxes[top] ?: return@forEach
        val lowBox = boxes[low] ?: return@forEach
        val width = lowBox[2] - lowBox[0]
        val height = lowBox[3] - lowBox[1]
        // Skips when the low box would not fit above the top box without a negative top.
        if (topBox[1] < height + gapPx) return@forEach
        // Centres horizontally over the top box; a top spanning 100..200 with width 60 gives
        // 120..180.
        lowBox[0] = (((topBox[0] + topBox[2] - width) / 2f)).roundToInt()
        lowBox[2] = lowBox[0] + width
        lowBox[3] = topBox[1] - gapPx
        lowBox[1] = lowBox[3] - height
    }
}

private fun stackPosition(portrait: Boolean, control: PlayerControl): ControlPosition =
    if (portrait) control.portrait else control.landscape

/**
 * True only when the control exists, has a default entry, is visible and sits at that default.
 */
private fun stackable(controls: List<PlayerControl>, portrait: Boolean, id: String): Boolean {
    val control = controls.firstOrNull { it.id == id } ?: return false
    val default = playerControls.firstOrNull { it.profile == control.profile && it.id == id } ?: return false
    return stackPosition(portrait, control).visible &&
        stackPosition(portrait, control) == stackPosition(portrait, default)
}
