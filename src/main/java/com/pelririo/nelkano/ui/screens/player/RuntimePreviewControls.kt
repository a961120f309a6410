/*
 * Renders two pieces of a runtime view from JSON nodes: a small circular toggle drawn as an eye
 * icon, and a floating picture-in-picture window that shows a Base64-encoded image. Both
 * composables read fields straight from kotlinx JsonObject nodes, filling in default labels or
 * drawing nothing when required fields are absent. The preview's close button hands the node's
 * module id and view id to onAction, and the caller decides what happens next.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.ui.components.decodeModuleImage

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun RuntimeViewButton(
    node: JsonObject,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A missing, null or non-boolean "selected" value counts as unselected, because booleanOrNull
    // yields null and null never equals true.
    val selected = node["selected"]?.jsonPrimitive?.booleanOrNull == true
    // The label is only the accessibility description; the button itself shows no text.
    val label = node["label"]?.jsonPrimitive?.content ?: "Ver pantalla"
    val colors = MaterialTheme.colorScheme
    // One tint serves both the eye outline and the pupil, so the whole icon follows the selected
    // state.
    val tint = if (selected) colors.onPrimaryContainer else colors.onSurface
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(32.dp)
            .semantics { contentDescription = label },
        shape = CircleShape,
        color = if (selected) colors.primaryContainer else colors.surfaceContainerHigh,
        border = BorderStroke(1.dp, if (selected) colors.primary else colors.outlineVariant),
        shadowElevation = 3.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(19.dp)) {
                // The eye outline runs from 6% to 94% of the width at mid-height. The upper lid
                // uses control points at 10% height and the lower lid at 90%. All coordinates are
                // fractions of the 19dp canvas, so the shape scales with it.
                val eye = Path().apply {
                    moveTo(size.width * 0.06f, size.height * 0.50f)
                    cubicTo(
                        size.width * 0.29f,
                        size.height * 0.10f,
                        size.width * 0.71f,
                        size.height * 0.10f,
                        size.width * 0.94f,
                        size.height * 0.50f,
                    )
                    cubicTo(
                        size.width * 0.71f,
                        size.height * 0.90f,
                        size.width * 0.29f,
                        size.height * 0.90f,
                        size.width * 0.06f,
                        size.height * 0.50f,
                    )
                    close()
                }
                // The stroke width is converted to pixels so the outline stays 1.5dp thick at any
                // screen density.
                drawPath(eye, color = tint, style = Stroke(width = 1.5.dp.toPx()))
                // The pupil radius is 14% of the width, about 2.7dp on the 19dp canvas.
                drawCircle(
                    tint,
                    radius = size.width * 0.14f,
                    center = Offset(size.width * 0.50f, size.height * 0.50f),
                )
            }
        }
    }
}

@OptIn(ExperimentalEncodingApi::class)
@Composable
fun RuntimePicturePreview(
    nodes: JsonArray,
    modifier: Modifier,
    availableWidth: Dp,
    onAction: (String, String) -> Unit,
) {
    // Only the first node whose presentation is picture-in-picture is shown; any later matches are
    // ignored.
    val node = nodes.firstOrNull {
        it.jsonObject["presentation"]?.jsonPrimitive?.content == "picture-in-picture"
    }?.jsonObject ?: return
    // If the module id, view id or image is missing, the preview returns early and draws nothing.
    val moduleId = node["_module"]?.jsonPrimitive?.content ?: return
    val viewId = node["id"]?.jsonPrimitive?.content ?: return
    val encoded = node["image"]?.jsonPrimitive?.content ?: return
    // Keying remember on the encoded string means decoding runs again only when the image payload
    // changes. Base64 or image decoding failures become null, which hides the preview.
    val image = remember(encoded) {
        runCatching { decodeModuleImage(Base64.decode(encoded)) }.getOrNull()
    } ?: return
    val label = node["label"]?.jsonPrimitive?.content ?: "Amigo"
    val colors = MaterialTheme.colorScheme
    // For example, a 320x240 image gives an aspect ratio of 1.333, and this ratio later fixes the
    // height of the image area.
    val aspectRatio = image.width.toFloat() / image.height.toFloat()
    // Share of the available width, bounded, and never wider than the image at 196dp height
    val windowWidth = (availableWidth * 0.46f)
        .coerceIn(128.dp, 220.dp)
        .coerceAtMost(196.dp * aspectRatio)
    // Worked example: availableWidth 400dp gives 184dp, which lies inside 128..220 and under the
    // cap of 196 × 1.333 ≈ 261, so the window is 184dp wide. For an image with ratio 0.5, the cap
    // of 98dp applies last and wins even below the 128dp minimum.
    Surface(
        modifier = modifier.width(windowWidth),
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceContainerHigh,
        border = BorderStroke(1.dp, colors.outlineVariant),
        shadowElevation = 8.dp,
    ) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .padding(start = 12.dp, end = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the title all the row width left after the close button, so a
                // long label is cut with an ellipsis instead of pushing the button out.
                Text(
                    label,
                    Modifier.weight(1f),
                    color = colors.onSurface,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The module id and view id captured above identify which view the close action
                // refers to.
                IconButton(
                    onClick = { onAction(moduleId, viewId) },
                    Modifier
                        .size(32.dp)
                        .semantics { contentDescription = "Cerrar pantalla del amigo" },
                ) {
                    // The close icon is an X made of two diagonals, each inset 2px from the
                    // corners of the 14dp canvas.
                    Canvas(Modifier.size(14.dp)) {
                        val stroke = 1.6.dp.toPx()
                        drawLine(
                            colors.onSurfaceVariant,
                            Offset(2f, 2f),
                            Offset(size.width - 2f, size.height - 2f),
                            strokeWidth = stroke,
                        )
                        drawLine(
                            colors.onSurfaceVariant,
                            Offset(size.width - 2f, 2f),
                            Offset(2f, size.height - 2f),
                            strokeWidth = stroke,
                        )
                    }
                }
            }
            // aspectRatio derives the height from the full window width, so the image area keeps
            // the image's proportions.
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .background(Color.Black),
            ) {
                // Sizes are truncated to whole pixels and kept at least 1, so a zero-sized layout
                // still passes a positive destination size. Low filter quality is used when the
                // image is scaled.
                drawImage(
                    image,
                    dstSize = IntSize(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1)),
                    filterQuality = FilterQuality.Low,
                )
            }
        }
    }
}
