/*
 * Draws the player's on-screen controls: system controls such as pause, capture or screen mode,
 * and standard gamepad buttons. playerSystemGlyph turns an action, owner and asset triple into a
 * PlayerSystemGlyph, and PlayerSystemControlVisual draws that glyph in one of three ways: a
 * bundled image, a tinted InterfaceIcon on a plate, or strokes on a 24x24 canvas grid.
 * hasStandardInputVisual tells callers whether StandardInputVisual has a style for an icon name,
 * and both read the same fixed tables. No mutable state is shared.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.emu_runtime_load
import com.pelririo.nelkano.ui.resources.emu_runtime_save
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.resources.ui_message
import com.pelririo.nelkano.ui.resources.ui_play
import com.pelririo.nelkano.ui.resources.ui_screens
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface
import org.jetbrains.compose.resources.painterResource

// Face-button tints, keyed by input icon; they tint the button body, rim and label.
private val faceInks = mapOf(
    "button_a" to Color(0xFFCB4670),
    "button_b" to Color(0xFF299985),
    "button_x" to Color(0xFF487FCE),
    "button_y" to Color(0xFFB6871C),
)
/**
 * Select and Start get a circle like the face buttons, but keep neutral colours and their own
 * label factor.
 */
private val pillIcons = setOf("button_select", "button_start")
/**
 * These names sit in no other table, so StandardInputVisual gives them the rounded-rectangle
 * default; listing them lets hasStandardInputVisual accept them.
 */
private val shoulderIcons = setOf(
    "button_l", "button_r",
    "emu_button_l1", "emu_button_l2", "emu_button_r1", "emu_button_r2",
    "emu_button_zl", "emu_button_zr",
)

fun playerSystemGlyph(action: String?, owner: String?, asset: String?): PlayerSystemGlyph? {
    // The multiplayer asset resolves by owner and path alone, whatever the action.
    if (owner == "nelkano.multiplayer" && asset == "assets/online.png") return PlayerSystemGlyph.MULTIPLAYER
    // A non-null owner passes only as the basics capture entry with action CAPTURE. A null owner
    // skips this check, so any action that names a glyph is accepted.
    if (owner != null && (owner != "nelkano.basics" || asset != "assets/capture.png" || action != "CAPTURE")) return null
    // MULTIPLAYER is excluded, so it can come only from the asset check above. A null or unknown
    // action gives null. For example, owner null with action "PAUSE" gives PAUSE, while owner
    // "nelkano.basics" with action "PAUSE" already returned null above.
    return PlayerSystemGlyph.entries.firstOrNull {
        it != PlayerSystemGlyph.MULTIPLAYER && it.name == action
    }
}

@Composable
fun PlayerSystemControlVisual(
    glyph: PlayerSystemGlyph,
    modifier: Modifier = Modifier,
    paused: Boolean = false,
) {
    // SAVE / LOAD draw their asset directly as a plain image.
    val assetRes = when (glyph) {
        PlayerSystemGlyph.SAVE -> Res.drawable.emu_runtime_save
        PlayerSystemGlyph.LOAD -> Res.drawable.emu_runtime_load
        else -> null
    }
    // SAVE and LOAD return early, with no plate, border or paused tint, and the image fills the
    // caller's modifier.
    if (assetRes != null) {
        Image(painter = painterResource(assetRes), contentDescription = null, modifier = modifier)
        return
    }
    val shape = SkinShape(11.dp)
    // While paused the control takes the primary tint; otherwise it keeps the neutral one.
    val background = if (paused) NelkanoColors.primarySoft.copy(alpha = 0.82f)
        else NelkanoColors.background.copy(alpha = 0.56f)
    val rim = if (paused) NelkanoColors.primary.copy(alpha = 0.58f) else NelkanoColors.text.copy(alpha = 0.17f)
    // One ink serves both InterfaceIcon tints and canvas strokes, so resource glyphs and drawn
    // glyphs match.
    val line = NelkanoColors.text.copy(alpha = 0.70f)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The plate fills 10/11 of the outer box and is centred, which leaves a small margin
        // around its border.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(10f / 11f).background(background, shape).border(1.dp, rim, shape),
            contentAlignment = Alignment.Center,
        ) {
            // For example, an outer box of 44dp gives a 40dp plate, and 40 × 0.52 gives a 20.8dp
            // glyph.
            val glyphDp = (minOf(maxWidth, maxHeight).value * 0.52f).dp
            val resource = when (glyph) {
                // When paused, PAUSE shows the play icon. Unpaused it yields null, so the canvas
                // branch draws two bars instead.
                PlayerSystemGlyph.PAUSE -> if (paused) Res.drawable.ui_play else null
                PlayerSystemGlyph.SCREEN_MODE -> Res.drawable.ui_screens
                PlayerSystemGlyph.MULTIPLAYER -> Res.drawable.ui_friends
                PlayerSystemGlyph.MESSAGES -> Res.drawable.ui_message
                else -> null
            }
            if (resource != null) {
                InterfaceIcon(resource, null, Modifier.size(glyphDp), line)
            } else {
                Canvas(modifier = Modifier.size(glyphDp)) {
                    // Glyphs are drawn on a 24x24 grid scaled to the canvas.
                    val scaleX = size.width / 24f
                    val scaleY = size.height / 24f
                    val drawScope = this
                    // The size and canvas state are captured so that the finally block undoes the
                    // scale even if a draw call throws, and the transform does not stay applied
                    // after this block.
                    val previousSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                    with(drawScope) {
                        // Scaling about the origin maps grid point (24, 24) to the canvas's
                        // bottom-right corner. The 1.75 stroke width is in grid units, so it
                        // scales with the glyph.
                        drawContext.transform.scale(scaleX, scaleY, Offset.Zero)
                        val stroke = Stroke(width = 1.75f, cap = StrokeCap.Round)
                        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(line, Offset(x1, y1), Offset(x2, y2), stroke.width, stroke.cap)
                        when (glyph) {
                            PlayerSystemGlyph.PAUSE -> {
                                line(8f, 5f, 8f, 19f); line(16f, 5f, 16f, 19f)
                            }
                            PlayerSystemGlyph.FULLSCREEN -> {
                                // Two arrows point to opposite corners. Each has a diagonal shaft
                                // plus two short head strokes that meet at the corner.
                                line(4f, 20f, 10f, 14f); line(4f, 20f, 4f, 15f); line(4f, 20f, 9f, 20f)
                                line(20f, 4f, 14f, 10f); line(20f, 4f, 20f, 9f); line(20f, 4f, 15f, 4f)
                            }
                            PlayerSystemGlyph.STRETCH -> {
                                // Two horizontal arrows: the top one points left and the bottom
                                // one points right, with heads at x = 4 and x = 20.
                                line(4f, 8f, 20f, 8f); line(4f, 8f, 8f, 4f); line(4f, 8f, 8f, 12f)
                                line(20f, 16f, 4f, 16f); line(20f, 16f, 16f, 12f); line(20f, 16f, 16f, 20f)
                            }
                            PlayerSystemGlyph.CAPTURE -> {
                                // Camera body, viewfinder hump and lens.
                                drawRoundRect(line, Offset(2.5f, 6.5f), Size(19f, 13.5f), CornerRadius(2f, 2f), style = stroke)
                                line(8f, 6.5f, 10f, 3.5f); line(10f, 3.5f, 14f, 3.5f); line(14f, 3.5f, 16f, 6.5f)
                                drawCircle(line, 3.25f, Offset(12f, 13f), style = stroke)
                            }
                            PlayerSystemGlyph.KEYBOARD -> {
                                drawRoundRect(line, Offset(2f, 5.5f), Size(20f, 13f), CornerRadius(1.5f, 1.5f), style = stroke)
                                // Four key dots sit at x = 6, 10, 14 and 18 on row 10, with the
                                // space-bar line below them.
                                listOf(6f, 10f, 14f, 18f).forEach { drawCircle(line, 0.95f, Offset(it, 10f)) }
                                line(8f, 14.5f, 16f, 14.5f)
                            }
                            // The remaining glyphs are drawn from resources above.
                            else -> Unit
                        }
                    }
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = previousSize
                    }
                }
            }
        }
    }
}

/**
 * True only for the four face names, the two pill names and the eight shoulder names.
 */
fun hasStandardInputVisual(icon: String): Boolean = icon in faceInks || icon in pillIcons || icon in shoulderIcons

@Composable
fun StandardInputVisual(icon: String, label: String) {
    val face = faceInks[icon]
    // Face buttons and pills are circles; every other icon, shoulders included, is a 10dp rounded
    // rectangle.
    val shape = if (face != null || icon in pillIcons) CircleShape else SkinShape(10.dp)
    // Only face buttons are tinted. mixSurface blends each neutral colour with the face tint at
    // its own weight: 0.25 for the fill, 0.55 for the rim and 0.27 for the label.
    val fill = if (face == null) NelkanoColors.surfaceSoft else mixSurface(NelkanoColors.surfaceSoft, face, 0.25f)
    val stroke = if (face == null) NelkanoColors.border else mixSurface(NelkanoColors.border, face, 0.55f)
    val ink = if (face == null) NelkanoColors.text else mixSurface(NelkanoColors.text, face, 0.27f)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(fill, shape)
            .border(1.dp, stroke, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The font size in sp is the smaller box side in dp times a factor, clamped to the range 6
        // to 22. For example, a 40dp A button gives 13.2sp, a 60dp shoulder gives 26.4, which is
        // clamped to 22, and a 12dp Start gives 4.2, which is raised to 6.
        LocalizedText(
            text = label,
            color = ink,
            fontWeight = FontWeight.Bold,
            fontSize = (minOf(maxWidth, maxHeight).value * when {
                face != null -> 0.33f
                icon in pillIcons -> 0.35f
                else -> 0.44f
            }).coerceIn(6f, 22f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
