/*
 * Turns drags of on-screen controls into JSON messages, grid-snapped and clamped preview offsets,
 * and drop checks, measured against a viewport read once from JSON at construction. startMessage
 * reports the touch point and each moving player's viewport-normalized center. previewOffset keeps
 * the dragged rect on grid and in view, and blocksDrop tests the resulting ControlDragPreview
 * against the fixed positions.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.math.min
import kotlin.math.roundToInt

internal class ControlDragInput(
    val positions: Map<String, Rect>,
    private val playerBounds: Map<String, List<Float>>,
    private val collisionKinds: Map<String, String>,
    val selected: List<String>,
    viewport: JsonObject,
    private val grid: JsonObject?,
) {
    private val scale = viewport.number("scale")
    private val left = viewport.number("left")
    private val top = viewport.number("top")
    /**
     * Scaling puts width and height in the units of left and top; a missing viewport key makes
     * construction throw.
     */
    private val width = viewport.number("virtualWidth") * scale
    private val height = viewport.number("virtualHeight") * scale

    fun startMessage(id: String, point: Offset, moving: Set<String>) = buildJsonObject {
        put("id", id)
        put("phase", "start")
        put("x", point.x)
        put("y", point.y)
        if (playerBounds.isNotEmpty()) putJsonObject("origins") {
            moving.forEach { playerId ->
                playerBounds[playerId]?.let { bounds ->
                    putJsonObject(playerId) {
                        // The midpoint of entries 0 and 2 becomes a viewport fraction: 100 and
                        // 200, with left 50 and width 500, give 0.2.
                        put("x", (((bounds[0] + bounds[2]) * 0.5f - left) / width).coerceIn(0f, 1f))
                        put("y", (((bounds[1] + bounds[3]) * 0.5f - top) / height).coerceIn(0f, 1f))
                    }
                }
            }
        }
    }

    fun previewOffset(id: String, delta: Offset): Offset {
        // A zero delta skips snapping, so an untouched control keeps an off-grid position.
        if (delta == Offset.Zero) return delta
        val bounds = positions.getValue(id)
        val target = bounds.center + delta
        // Snap the dragged center to the nearest grid cell, if a grid is set
        val snapped = grid?.let { item ->
            val stepPx = item.number("cellSize") * scale
            // With gridLeft 0 and stepPx 20, target x 33 divides to 1.65, rounds to 2 and lands at
            // 40.
            val gridLeft = left + item.number("left") * scale
            val gridTop = top + item.number("top") * scale
            Offset(
                gridLeft + (target.x - gridLeft).div(stepPx).roundToInt().times(stepPx),
                gridTop + (target.y - gridTop).div(stepPx).roundToInt().times(stepPx),
            )
        } ?: target
        // Keep the control inside the viewport
        val halfWidth = min(bounds.width, width) * 0.5f
        // min keeps the clamp range from inverting when a control is larger than the viewport.
        val halfHeight = min(bounds.height, height) * 0.5f
        val clamped = Offset(
            snapped.x.coerceIn(left + halfWidth, left + width - halfWidth),
            snapped.y.coerceIn(top + halfHeight, top + height - halfHeight),
        )
        return clamped - bounds.center
    }

    fun blocksDrop(preview: ControlDragPreview, gap: Float): Boolean {
        if (preview.moving.isEmpty()) return false
        // The gap is scaled like the viewport and added on every side of each moved rect.
        val margin = gap * scale
        return preview.moving.any { movingId ->
            val kind = collisionKinds[movingId] ?: return@any false
            val moved = preview.bounds(movingId)?.inflate(margin)
                ?: return@any false
            positions.any { (otherId, otherBounds) ->
                val otherKind = collisionKinds[otherId]
                // Controls without a kind are ignored, and two SYSTEM_ACTION controls may overlap.
                otherId !in preview.moving && otherKind != null &&
                    !(kind == "SYSTEM_ACTION" && otherKind == "SYSTEM_ACTION") &&
                    moved.overlaps(otherBounds)
            }
        }
    }

    private fun JsonObject.number(name: String) =
        getValue(name).jsonPrimitive.float
}
