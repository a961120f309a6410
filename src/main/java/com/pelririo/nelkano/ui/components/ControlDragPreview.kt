/*
 * Holds control rects during a drag; bounds shifts only moving ids by offset and gives null for
 * unknown ids.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal data class ControlDragPreview(
    val positions: Map<String, Rect>,
    val moving: Set<String>,
    val offset: Offset,
) {
    fun bounds(id: String): Rect? = positions[id]?.let { if (id in moving) it.translate(offset) else it }
}
