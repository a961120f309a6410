/*
 * Builds the app's Material 3 theme from the appearance skin that an ExtensionUi has selected.
 * NelkanoTheme publishes that skin through LocalSkin, then reads the skin model's "font" key to
 * load a font asset for every typography style. Inside that provider, skinDimension and SkinShape
 * read the skin's "cornerRadius" to size the theme shapes. Colors come from NelkanoColors, and
 * their luminance picks a light or dark base scheme. parseColor and mixSurface are standalone
 * helpers that turn hex strings into colors and blend two colors.
 */
package com.pelririo.nelkano.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.sdk.AppearanceSkin
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.components.decodeModuleFont
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The active appearance skin, null when none is selected. */
val LocalSkin: ProvidableCompositionLocal<AppearanceSkin?> = staticCompositionLocalOf<AppearanceSkin?> { null }

/**
 * The length test runs on the raw string, so only "#RRGGBB" gets an opaque alpha: "#336699" parses
 * to 0x336699 and becomes 0xFF336699, while "#80336699" keeps its 0x80 alpha. Text that is not hex
 * makes toLong throw NumberFormatException.
 */
internal fun parseColor(value: String): Color {
    val rgb = value.removePrefix("#").toLong(16)
    return Color(if (value.length == 7) rgb or 0xFF000000L else rgb)
}

/** Reads one numeric value from the active skin model, falling back to [default] when absent. */
@Composable
fun skinDimension(name: String, default: Dp): Dp =
    LocalSkin.current?.model?.get(name)?.jsonPrimitive?.floatOrNull?.dp ?: default

/** Rounded shape whose corner radius comes from the active skin model. */
@Composable
fun SkinShape(radius: Dp): RoundedCornerShape =
    RoundedCornerShape(skinDimension("cornerRadius", radius))

/**
 * Blends each RGB channel linearly, so an amount of 0 gives the from color and 1 gives the to
 * color. For example, red 0.2 blended toward 1.0 with amount 0.25 gives 0.4. No alpha is passed,
 * so the result takes the constructor's default alpha instead of either input's.
 */
fun mixSurface(from: Color, to: Color, amount: Float): Color = Color(
    red = from.red + (to.red - from.red) * amount,
    green = from.green + (to.green - from.green) * amount,
    blue = from.blue + (to.blue - from.blue) * amount,
)

/**
 * Without a distinct JVM name, this extension and the two-color function above would compile to
 * the same static signature and clash.
 */
@JvmName("mixSurfaceReceiver")
fun Color.mixSurface(to: Color, amount: Float): Color = mixSurface(this, to, amount)

@Composable
fun NelkanoTheme(ui: ExtensionUi = EmptyExtensionUi, content: @Composable () -> Unit) {
    // Read the extension revision so the theme recomposes when extension assets change.
    LocalExtensionRevision.current
    // Null when no skin is selected, and then every skin-driven value below falls back to its
    // default.
    val skin = ui.selectedSkin()
    // The Shapes below call SkinShape, which reads LocalSkin.current, so they have to be built
    // inside this provider to see the selected skin.
    CompositionLocalProvider(LocalSkin provides skin) {
        val fontFile = skin?.model?.get("font")?.jsonPrimitive?.content
        // Without a declared font, fall back to the default sans-serif family.
        val fontBytes = skin?.takeIf { fontFile != null }?.let { ui.asset(it.moduleId, fontFile!!) }
        // A missing skin, a missing "font" key or a null asset all end in the sans-serif family.
        val family = fontBytes?.let { decodeModuleFont(it) } ?: FontFamily.SansSerif
        // Every style takes the chosen family, and only some of them also override size, weight or
        // line height, for example titleLarge at bold 20sp over 24sp.
        val base = Typography()
        val typography = base.copy(
            displayLarge = base.displayLarge.copy(fontFamily = family),
            displayMedium = base.displayMedium.copy(fontFamily = family),
            displaySmall = base.displaySmall.copy(fontFamily = family),
            headlineLarge = base.headlineLarge.copy(fontFamily = family),
            headlineMedium = base.headlineMedium.copy(fontFamily = family),
            headlineSmall = base.headlineSmall.copy(fontFamily = family),
            titleLarge = base.titleLarge.copy(fontFamily = family, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 24.sp),
            titleMedium = base.titleMedium.copy(fontFamily = family),
            titleSmall = base.titleSmall.copy(fontFamily = family, fontSize = 15.sp),
            bodyLarge = base.bodyLarge.copy(fontFamily = family),
            bodyMedium = base.bodyMedium.copy(fontFamily = family, fontSize = 15.sp, lineHeight = 21.sp),
            bodySmall = base.bodySmall.copy(fontFamily = family, fontSize = 13.sp, lineHeight = 17.sp),
            labelLarge = base.labelLarge.copy(fontFamily = family),
            labelMedium = base.labelMedium.copy(fontFamily = family, fontSize = 13.sp, lineHeight = 17.sp),
            labelSmall = base.labelSmall.copy(fontFamily = family, fontWeight = FontWeight.Bold, fontSize = 12.sp, lineHeight = 16.sp),
        )
        // Roles not overridden in the copy, such as tertiary and error, keep the base scheme's
        // defaults, and secondary reuses the primary colors.
        MaterialTheme(
            // Light or dark base scheme depending on whether the background is brighter than the text.
            colorScheme = (
                if (NelkanoColors.background.luminance() > NelkanoColors.text.luminance()) lightColorScheme()
                else darkColorScheme()
                ).copy(
                primary = NelkanoColors.primary,
                onPrimary = NelkanoColors.onPrimary,
                primaryContainer = NelkanoColors.primarySoft,
                onPrimaryContainer = NelkanoColors.text,
                secondary = NelkanoColors.primary,
                onSecondary = NelkanoColors.onPrimary,
                background = NelkanoColors.background,
                onBackground = NelkanoColors.text,
                surface = NelkanoColors.surface,
                onSurface = NelkanoColors.text,
                surfaceVariant = NelkanoColors.surfaceSoft,
                onSurfaceVariant = NelkanoColors.muted,
                outline = NelkanoColors.muted,
                outlineVariant = NelkanoColors.border,
            ),
            shapes = Shapes(
                extraSmall = SkinShape(4.dp),
                small = SkinShape(8.dp),
                medium = SkinShape(12.dp),
                large = SkinShape(16.dp),
                extraLarge = SkinShape(28.dp),
            ),
            typography = typography,
        ) {
            // Gives plain content outside any Surface the theme's text color instead of the
            // default content color.
            CompositionLocalProvider(LocalContentColor provides NelkanoColors.text) {
                content()
            }
        }
    }
}
