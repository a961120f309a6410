/*
 * Resolves theme colors from the current skin's JSON "colors" map, with a built-in ARGB fallback
 * per token, and derives the disabled and on-primary colors from those tokens, so a skin may leave
 * them out.
 */
package com.pelririo.nelkano.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object NelkanoColors {
    // Looks up the named color in the current skin's "colors" map, falling back when absent or unparsable.
    @Composable
    private fun token(name: String, fallback: Long): Color {
        val color = LocalSkin.current?.model?.get("colors")?.jsonObject?.get(name)?.jsonPrimitive?.content
            ?.let { runCatching { parseColor(it) }.getOrNull() }
        return color ?: Color(fallback)
    }

    val background @Composable get() = token("background", 0xFF121119)
    val surface @Composable get() = token("surface", 0xFF201E28)
    val surfaceSoft @Composable get() = token("surfaceSoft", 0xFF292534)
    val border @Composable get() = token("border", 0xFF383442)
    val text @Composable get() = token("text", 0xFFF6F3FC)
    val muted @Composable get() = token("muted", 0xFFBFBBCC)
    /**
     * Derived rather than looked up: it blends 48% of the way from muted toward background.
     */
    val disabled @Composable get() = lerp(muted, background, 0.48f)
    val primary @Composable get() = token("primary", 0xFFC4A2FF)
    val primarySoft @Composable get() = token("primarySoft", 0xFF493666)
    /**
     * 0.179 is the luminance where black and white text give equal contrast. The default primary
     * has a luminance of about 0.45, so it gets the dark text.
     */
    val onPrimary @Composable get() = if (primary.luminance() >= 0.179f) Color(0xFF121018) else Color.White
}
