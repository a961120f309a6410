/*
 * Draws face-button icons on a Compose canvas as a translucent tinted disc and ring, then a
 * stroked symbol in the icon's color. isPlayStationButtonIcon reports which four icon names this
 * visual is meant for. Every size is scaled from the smaller canvas side, so the icon stays round
 * and centered in any box.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

fun isPlayStationButtonIcon(icon: String): Boolean = icon in setOf(
    "emu_button_triangle",
    "emu_button_square",
    "emu_button_circle",
    "emu_button_cross",
)

@Composable
fun PlayStationButtonVisual(icon: String, modifier: Modifier) {
    // Any name other than triangle, square or circle gets the blue color, cross included.
    val color = when (icon) {
        "emu_button_triangle" -> Color(0xFF55D5AD)
        "emu_button_square" -> Color(0xFFED8CBB)
        "emu_button_circle" -> Color(0xFFFF8A9B)
        else -> Color(0xFF83BAFF)
    }
    Canvas(modifier) {
        // The smaller side keeps the circle inside non-square boxes: 100 by 60 gives diameter 60
        // and a disc radius of 28.2.
        val diameter = size.minDimension
        val center = Offset(size.width / 2f, size.height / 2f)
        drawCircle(color.copy(alpha = .14f), diameter * .47f, center)
        drawCircle(color.copy(alpha = .30f), diameter * .47f, center, style = Stroke(width = diameter * .018f))
        val symbol = diameter * .18f
        val stroke = Stroke(width = diameter * .035f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Any name other than circle or cross reaches the path branch and is drawn as a square
        // unless it is the triangle.
        when (icon) {
            "emu_button_circle" -> drawCircle(color, symbol, center, style = stroke)
            "emu_button_cross" -> {
                drawLine(
                    color,
                    center + Offset(-symbol, -symbol),
                    center + Offset(symbol, symbol),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color,
                    center + Offset(-symbol, symbol),
                    center + Offset(symbol, -symbol),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
            }
            else -> {
                val path = Path()
                if (icon == "emu_button_triangle") {
                    // The apex sits 1.15 symbol units above center and the base 0.85 below, for a
                    // height of 2 and a width of 2.2 units.
                    path.moveTo(center.x, center.y - symbol * 1.15f)
                    path.lineTo(center.x + symbol * 1.10f, center.y + symbol * .85f)
                    path.lineTo(center.x - symbol * 1.10f, center.y + symbol * .85f)
                } else {
                    path.moveTo(center.x - symbol, center.y - symbol)
                    path.lineTo(center.x + symbol, center.y - symbol)
                    path.lineTo(center.x + symbol, center.y + symbol)
                    path.lineTo(center.x - symbol, center.y + symbol)
                }
                // close adds the final edge back to the start for both shapes.
                path.close()
                drawPath(path, color, style = stroke)
            }
        }
    }
}
