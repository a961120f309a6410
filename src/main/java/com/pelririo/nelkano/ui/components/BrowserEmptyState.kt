/*
 * Renders a centered placeholder card with an optional icon, a title, an optional description and
 * an optional action. The first overload turns a drawable resource and a label/callback pair into
 * composable slots and hands everything to the second overload, which lays them out. In compact
 * mode the second overload tints the surface, drops the solid border for a dashed outline drawn
 * behind the column and uses smaller text. Otherwise it uses the theme surface with a 1dp solid
 * border.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.mixSurface
import com.pelririo.nelkano.ui.theme.skinDimension
import com.pelririo.nelkano.ui.theme.SkinShape

import org.jetbrains.compose.resources.DrawableResource

@Composable
fun BrowserEmptyState(
    icon: DrawableResource,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    action: (() -> Unit)? = null,
    actionEnabled: Boolean = true,
    actionPrimary: Boolean = false,
    actionIcon: DrawableResource? = null,
    compact: Boolean = false
) {
    // Delegates to the slot-based overload, and the icon slot is always drawn at 25dp in the
    // primary color.
    BrowserEmptyState(
        title = title,
        description = description,
        modifier = modifier,
        icon = {
            InterfaceIcon(
                icon,
                null,
                Modifier.size(25.dp),
                NelkanoColors.primary
            )
        },
        action = if (actionLabel != null && action != null) {
            {
                // The button is built only when both a label and a callback are given. In compact
                // mode its height is fixed at 34dp.
                ChromeButton(
                    label = actionLabel,
                    onClick = action,
                    modifier = if (compact) Modifier.height(34.dp) else Modifier,
                    selected = actionPrimary,
                    enabled = actionEnabled,
                    trailingIcon = actionIcon,
                    compact = !compact
                )
            }
        } else {
            // If either the label or the callback is null, the action slot is null and the card
            // ends after the description.
            null
        },
        compact = compact
    )
}

@Composable
fun BrowserEmptyState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    compact: Boolean = false
) {
    // For one fixed background color, compact cards use a fixed surface color. For any other
    // background, the background is mixed with primary at 0.14f.
    val surface = if (compact) {
        if (NelkanoColors.background == Color(0xFF121119)) Color(0xFF1A1723)
        else mixSurface(NelkanoColors.background, NelkanoColors.primary, 0.14f)
    } else {
        NelkanoColors.surface
    }
    // The dash color mixes border toward text at 0.19f and is drawn only in compact mode.
    val dashedBorder = mixSurface(NelkanoColors.border, NelkanoColors.text, 0.19f)
    // Corner radius for the dashed outline, converted to pixels inside drawBehind.
    val shape = skinDimension("cornerRadius", 12.dp)

    // Only non-compact cards get the solid border, because compact cards draw the dashed outline
    // instead.
    Surface(
        modifier = modifier,
        shape = SkinShape(12.dp),
        color = surface,
        border = if (compact) null else BorderStroke(1.dp, NelkanoColors.border)
    ) {
        Column(
            modifier = Modifier
                .then(if (compact) {
                    // Dashed outline drawn inset by half the stroke width
                    Modifier.drawBehind {
                        // A stroke is centered on its path, so the rectangle is moved in by half
                        // the width. At density 2, strokeWidth is 2px, topLeft is (1,1) and the
                        // size is width-2 by height-2, so the outer edge lands exactly on the
                        // bounds and is not clipped.
                        val strokeWidth = 1.dp.toPx()
                        drawRoundRect(
                            color = dashedBorder,
                            topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                            size = Size(size.width - strokeWidth, size.height - strokeWidth),
                            cornerRadius = CornerRadius(shape.toPx()),
                            style = Stroke(
                                width = strokeWidth,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(3.dp.toPx(), 2.dp.toPx()),
                                    0f
                                )
                            )
                        )
                    }
                } else {
                    Modifier
                })
                .padding(horizontal = 12.dp, vertical = if (compact) 18.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Children render as icon, title, description, action, spaced 6dp apart and centered.
            icon?.invoke()
            LocalizedText(
                title,
                style = if (compact) {
                    MaterialTheme.typography.titleMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.sp,
                        lineHeight = 18.sp
                    )
                } else {
                    MaterialTheme.typography.titleMedium
                },
                textAlign = TextAlign.Center
            )
            // An empty description is skipped entirely, so spacedBy adds no extra 6dp gap for it.
            if (description.isNotEmpty()) {
                LocalizedText(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = NelkanoColors.muted,
                    fontSize = if (compact) 11.sp else TextUnit.Unspecified,
                    textAlign = TextAlign.Center
                )
            }
            action?.invoke()
        }
    }
}
