/*
 * Chooses an icon source in a fixed order: a symbol from interfaceModuleIcon, then the decoded
 * module asset, then fallbackIcon, and finally an empty Box that keeps the modifier's size.
 * Symbols and the fallback are tinted with text colour by default. Module images are tinted only
 * when asked, or turned grey. Asset bytes are read and decoded once for each ui, module, icon and
 * extension revision.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.ui.theme.NelkanoColors
import org.jetbrains.compose.resources.DrawableResource

/**
 * Draws the icon a module names: Nelkano's own symbol for "standard:" names and official module assets
 * (tinted with [tint], text colour by default), else the module's asset [icon] (tinted only when [tint] is
 * given, in grey when [monochrome]), else [fallbackIcon]. Nothing is drawn when none of them exists.
 * [fit], [systemIcon] and [playerChrome] icons keep their whole image inside the bounds; others fill them.
 */
@Composable
fun ModuleIcon(
    ui: ExtensionUi,
    moduleId: ModuleId,
    icon: String?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    fit: Boolean = false,
    systemIcon: Boolean = false,
    playerChrome: Boolean = false,
    monochrome: Boolean = false,
    fallbackIcon: DrawableResource? = null,
) {
    val symbol = interfaceModuleIcon(moduleId.value, icon)
    // When there is a symbol, the module's assets are never read.
    if (symbol != null) {
        InterfaceIcon(symbol, contentDescription, modifier, tint ?: NelkanoColors.text)
        return
    }
    val revision = LocalExtensionRevision.current
    // Keying on the revision reloads and decodes the asset again when extensions change. Otherwise
    // the decoded bitmap is reused across recompositions.
    val image = remember(ui, moduleId, icon, revision) {
        // A null icon, a missing asset or bytes that fail to decode all give null, because
        // runCatching swallows the decode exception.
        icon?.let { ui.asset(moduleId, it) }?.let { runCatching { decodeModuleImage(it) }.getOrNull() }
    }
    when {
        image != null -> Image(
            image,
            contentDescription,
            modifier,
            contentScale = if (fit || systemIcon || playerChrome) ContentScale.Fit else ContentScale.Crop,
            colorFilter = when {
                // An explicit tint wins over monochrome. Saturation 0 turns the colours grey.
                tint != null -> ColorFilter.tint(tint)
                monochrome -> ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
                else -> null
            },
        )
        // An empty Box is drawn when nothing else exists, so the modifier's size still holds its
        // place in the layout.
        fallbackIcon != null -> InterfaceIcon(fallbackIcon, contentDescription, modifier, tint ?: NelkanoColors.text)
        else -> Box(modifier)
    }
}
