/*
 * Draws shared controls whose look and behaviour extensions and the active skin can override.
 * ChromeButton and SettingsRow both build a JSON default state (label, enabled, hidden=false) and
 * pass it to resolveUi on the ExtensionUi from LocalExtensionAssets. They then emit the "before"
 * mount slot and either stop early (hidden or replaced) or draw with the resolved label, enabled
 * flag and action. Every path ends with the "after" mount slot. ChromeIconButton and
 * PageHeaderIconButton only add sizing around ChromeButton, while GameArtwork draws a decoded
 * frame or a gradient placeholder.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ic_add
import com.pelririo.nelkano.ui.resources.ic_player_settings
import com.pelririo.nelkano.ui.resources.ic_reset
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_chevron
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.resources.ui_reset
import com.pelririo.nelkano.ui.resources.ui_settings
import com.pelririo.nelkano.ui.screens.player.frameImage
import com.pelririo.nelkano.ui.theme.LocalSkin
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface
import com.pelririo.nelkano.ui.theme.skinDimension

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.jetbrains.compose.resources.painterResource

/**
 * Static local, so a new provided value recomposes the whole subtree below the provider rather
 * than only its readers; without a provider, controls resolve against EmptyExtensionUi.
 */
val LocalExtensionAssets: ProvidableCompositionLocal<ExtensionUi> = staticCompositionLocalOf { EmptyExtensionUi }

@Composable
internal fun ChromeButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    icon: org.jetbrains.compose.resources.DrawableResource? = null,
    outlined: Boolean = false,
    content: (@Composable () -> Unit)? = null,
    targetId: String? = null,
    wrapLabel: Boolean = false,
    trailingIcon: org.jetbrains.compose.resources.DrawableResource? = null,
    leadingIcon: org.jetbrains.compose.resources.DrawableResource? = null,
    segment: Boolean = false,
    compact: Boolean = false,
    iconSize: Dp = if (compact) 18.dp else 24.dp
) {
    // The target id keys both the resolveUi lookup and the "$target.before"/"$target.after" mount
    // slots, so an explicit targetId keeps them stable when the label text changes.
    val target = targetId ?: uiTarget("button", label, LocalExtensionContext.current)
    val extensions = LocalExtensionAssets.current
    // Extensions receive these defaults, and each key read back below falls back to the caller's
    // argument when the resolved object lacks it.
    val ui = extensions.resolveUi(target, buildJsonObject {
        put("label", label)
        put("enabled", enabled)
        put("hidden", false)
    })
    ExtensionMounts("$target.before")
    // Only a resolved boolean true hides the button; a value that is not a primitive or not
    // "true"/"false" makes jsonPrimitive or boolean throw instead of being ignored.
    if (ui["hidden"]?.jsonPrimitive?.boolean == true) {
        ExtensionMounts("$target.after")
        return
    }
    // When ExtensionReplacement returns true the built-in button is skipped, but the after slot is
    // still emitted so mounts stay paired.
    if (ExtensionReplacement(ui)) {
        ExtensionMounts("$target.after")
        return
    }
    // The resolved label is both the visible text and the click label announced for accessibility,
    // and it also drives the "×"/"‹" glyph check below.
    val value = ui["label"]?.jsonPrimitive?.content ?: label
    val actionEnabled = ui["enabled"]?.jsonPrimitive?.boolean ?: enabled
    // The same action feeds gamepad focus and click handling, so both input paths run whatever
    // uiAction picked from the resolved state.
    val action = uiAction(ui, onClick)
    val shape = SkinShape(if (compact) 7.dp else 8.dp)
    // First match wins: a selected segment gets primarySoft even if outlined, selected and filled
    // gets primary, compact outlined selected blends surface toward primarySoft by 0.45, and other
    // selected buttons get the theme background.
    val background = when {
        segment -> if (selected) NelkanoColors.primarySoft else Color.Transparent
        selected && !outlined -> NelkanoColors.primary
        compact && outlined && selected -> mixSurface(NelkanoColors.surface, NelkanoColors.primarySoft, 0.45f)
        selected -> NelkanoColors.background
        // When the theme background equals one specific color, compact unselected buttons use
        // fixed fills, one shade for buttons with a trailing icon and another for the rest.
        compact && NelkanoColors.background == Color(0xFF121119) -> if (trailingIcon != null) Color(0xFF211E2A) else Color(0xFF24212D)
        compact -> NelkanoColors.surfaceSoft
        else -> NelkanoColors.surface
    }
    // Compact outlined selected buttons get a border blended 40% toward primary, while other
    // selected buttons use full primary.
    val borderColor = when {
        compact && outlined && selected -> mixSurface(NelkanoColors.border, NelkanoColors.primary, 0.40f)
        selected -> NelkanoColors.primary
        else -> NelkanoColors.border
    }
    // Despite its name, this sets a fixed height from the skin's controlHeight, 38dp by default.
    val defaultWidth = Modifier.height(skinDimension("controlHeight", 38.dp))
    // Wrapping labels get a minimum height instead of a fixed one, at least 48dp, so extra lines
    // can grow the button; with controlHeight 38dp the minimum is 48dp.
    val sized = if (wrapLabel) Modifier.heightIn(min = maxOf(48.dp, skinDimension("controlHeight", 38.dp))) else defaultWidth
    // Segments mark selection through semantics and draw no border, so only non-segment buttons
    // are outlined.
    val segmented = if (segment) Modifier.semantics { this.selected = selected } else Modifier.border(1.dp, borderColor, shape)
    // The caller's modifier comes first, so a size it fixes outranks the height added here, and
    // clip precedes background so the fill follows the skin shape.
    Box(
        modifier = modifier
            .then(sized)
            .clip(shape)
            .background(background)
            .then(segmented)
            .gamepadFocus(action, actionEnabled)
            .clickable(enabled = actionEnabled, onClickLabel = value, role = if (segment) Role.Tab else Role.Button, onClick = action)
            .padding(horizontal = minOf(skinDimension("spacing", 8.dp), 6.dp), vertical = if (wrapLabel) 8.dp else 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // Standard icons that the active skin may replace with its own module icon
        val standardIcon = when (icon) {
            // Both the older ic_ resources and the ui_ resources map to the same standard key, so
            // either one can be swapped for a skin icon.
            Res.drawable.ic_add, Res.drawable.ui_add -> "standard:add"
            Res.drawable.ic_reset, Res.drawable.ui_reset -> "standard:reset"
            Res.drawable.ic_player_settings, Res.drawable.ui_settings -> "standard:settings"
            else -> null
        }
        val game = LocalSkin.current
        // The skin icon comes from the skin model's "icons" object under the standard key; it is
        // non-null only when game is non-null, which is why the !! below holds.
        val skinIcon = if (standardIcon != null && game != null) game.model?.get("icons")?.jsonObject?.get(standardIcon)?.jsonPrimitive?.content else null
        // Precedence is custom content, then skin icon, then the drawable, then the close/back
        // glyphs, then text, so custom content hides every icon argument.
        if (content != null) content()
        else if (skinIcon != null) ModuleIcon(extensions, game!!.moduleId, skinIcon, value, Modifier.size(iconSize))
        else if (icon != null) {
            // A compact add icon is tinted primary unless the button is disabled, which overrides
            // every other tint.
            val tint = when {
                !actionEnabled -> NelkanoColors.disabled
                compact && icon == Res.drawable.ui_add -> NelkanoColors.primary
                else -> NelkanoColors.text
            }
            Image(painterResource(icon), value, Modifier.size(iconSize), colorFilter = ColorFilter.tint(tint))
        }
        else if (value == "×" || value == "‹") InterfaceIcon(if (value == "×") Res.drawable.ui_close else Res.drawable.ui_back, value, Modifier.size(24.dp), if (actionEnabled) NelkanoColors.text else NelkanoColors.disabled)
        else {
            // Segments ignore outlined and use text or muted by selection, while outlined selected
            // buttons use primary because their fill is not primary.
            val color = when {
                !actionEnabled -> NelkanoColors.disabled
                segment && selected -> NelkanoColors.text
                segment -> NelkanoColors.muted
                selected && outlined -> NelkanoColors.primary
                selected -> NelkanoColors.onPrimary
                else -> NelkanoColors.text
            }
            // Wrapping labels center and use unlimited lines with clipping; all other labels stay
            // on one line and end with an ellipsis.
            if (leadingIcon == null && trailingIcon == null) LocalizedText(value, color = color, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.Bold, letterSpacing = if (compact) 0.sp else androidx.compose.ui.unit.TextUnit.Unspecified, textAlign = if (wrapLabel) TextAlign.Center else null, overflow = if (wrapLabel) TextOverflow.Clip else TextOverflow.Ellipsis, maxLines = if (wrapLabel) Int.MAX_VALUE else 1)
            else if (leadingIcon != null) Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only a ui_add leading icon is looked up in the skin's icon map; any other
                // leading icon always uses the drawable.
                val slot = if (leadingIcon == Res.drawable.ui_add) game?.model?.get("icons")?.jsonObject?.get("standard:add")?.jsonPrimitive?.content else null
                if (game != null && slot != null) ModuleIcon(extensions, game.moduleId, slot, "", Modifier.size(16.dp), tint = color)
                else InterfaceIcon(leadingIcon, null, Modifier.size(if (compact) 16.dp else 19.dp), color)
                LocalizedText(value, color = color, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.Bold, letterSpacing = if (compact) 0.sp else androidx.compose.ui.unit.TextUnit.Unspecified, overflow = if (wrapLabel) TextOverflow.Clip else TextOverflow.Ellipsis, maxLines = if (wrapLabel) Int.MAX_VALUE else 1); if (trailingIcon != null) InterfaceIcon(trailingIcon, null, Modifier.size(12.dp), NelkanoColors.muted)
            }
            else if (trailingIcon != null) Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { LocalizedText(value, Modifier.weight(1f), color = color, fontSize = if (compact) 13.sp else androidx.compose.ui.unit.TextUnit.Unspecified, letterSpacing = if (compact) 0.sp else androidx.compose.ui.unit.TextUnit.Unspecified, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelMedium); InterfaceIcon(trailingIcon, null, Modifier.size(if (compact) 14.dp else 16.dp), if (selected) color else NelkanoColors.muted) }
        }
    }
    // Emitted on the normal path to match the early returns, so extensions always get a closing
    // slot.
    ExtensionMounts("$target.after")
}

@Composable
internal fun SettingsSection(title: String) {
    Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 3.dp), contentAlignment = Alignment.BottomStart) {
        LocalizedText(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = NelkanoColors.text)
    }
}

@Composable
internal fun SettingsRow(title: String, subtitle: String, value: String = "", icon: String = "▦", onClick: () -> Unit, enabled: Boolean = true, iconContent: (@Composable () -> Unit)? = null, trailingContent: (@Composable () -> Unit)? = null, showIcon: Boolean = true, showChevron: Boolean = true, targetId: String? = null, compact: Boolean = false) {
    // Uses the "setting" kind, so a row and a button with the same label resolve to different
    // targets.
    val target = targetId ?: uiTarget("setting", title, LocalExtensionContext.current)
    val extensions = LocalExtensionAssets.current
    val ui = extensions.resolveUi(target, buildJsonObject {
        put("label", title)
        put("enabled", enabled)
        put("hidden", false)
    })
    ExtensionMounts("$target.before")
    if (ui["hidden"]?.jsonPrimitive?.boolean == true) {
        ExtensionMounts("$target.after")
        return
    }
    if (ExtensionReplacement(ui)) {
        ExtensionMounts("$target.after")
        return
    }
    val label = ui["label"]?.jsonPrimitive?.content ?: title
    val actionEnabled = ui["enabled"]?.jsonPrimitive?.boolean ?: enabled
    val action = uiAction(ui, onClick)
    val shape = SkinShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = if (compact) 0.dp else 6.dp)
            .heightIn(min = if (compact) (if (subtitle.isBlank()) 36.dp else 46.dp) else 56.dp)
            .clip(shape)
            .background(NelkanoColors.surface)
            .border(1.dp, NelkanoColors.border, shape)
            .gamepadFocus(action, actionEnabled)
            .clickable(enabled = actionEnabled, role = Role.Button, onClick = action)
            .padding(horizontal = if (compact) 8.dp else skinDimension("spacing", 12.dp), vertical = if (compact) 5.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon box size and gap are reused to indent the subtitle so it lines up under the
        // title; non-compact rows get 24dp plus 10dp, a 34dp indent.
        val descriptors = if (compact) 20.dp else 24.dp
        val spacing = if (compact) 5.dp else 10.dp
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically) {
            if (showIcon) Box(Modifier.size(descriptors), contentAlignment = Alignment.Center) {
                if (iconContent != null) iconContent() else {
                    // When interfaceSettingBadge gives no drawable, the icon string itself is
                    // drawn as bold text, so the "▦" default shows as a glyph unless it maps to a
                    // badge.
                    val descriptor = interfaceSettingBadge(icon)
                    if (descriptor != null) InterfaceIcon(descriptor, null, Modifier.size(22.dp), if (actionEnabled) NelkanoColors.primary else NelkanoColors.disabled)
                    else LocalizedText(icon, color = NelkanoColors.primary, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                }
            }
            LocalizedText(label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = if (compact) 15.sp else 16.sp, lineHeight = if (compact) 19.sp else androidx.compose.ui.unit.TextUnit.Unspecified, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (subtitle.isNotBlank()) LocalizedText(subtitle, Modifier.padding(start = if (showIcon) descriptors + spacing else 0.dp), color = NelkanoColors.muted, fontSize = if (compact) 12.sp else 13.sp, lineHeight = if (compact) 16.sp else androidx.compose.ui.unit.TextUnit.Unspecified, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Trailing content replaces both the value text and the chevron.
        if (trailingContent != null) trailingContent() else {
            // An empty value draws nothing, while a blank but non-empty value still takes space.
            if (value.isNotEmpty()) LocalizedText(value, color = NelkanoColors.muted, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            if (showChevron) InterfaceIcon(Res.drawable.ui_chevron, null, Modifier.padding(start = 6.dp).size(if (compact) 16.dp else 20.dp), NelkanoColors.muted)
        }
    }
    ExtensionMounts("$target.after")
}

@Composable
internal fun GameArtwork(index: Int, modifier: Modifier, artwork: VideoScreen? = null, contentScale: ContentScale = ContentScale.Crop, rounded: Boolean = true) {
    val shaped = if (rounded) modifier.clip(SkinShape(8.dp)) else modifier
    // The frame is used only when the pixel array exactly matches the dimensions, so a 320×180
    // frame needs 57600 ARGB entries; any mismatch falls back to the placeholder.
    if (artwork != null && artwork.argb.size == artwork.width * artwork.height) {
        // The bitmap is rebuilt only when the artwork key changes, not on every recomposition.
        val image = remember(artwork) { frameImage(artwork.width, artwork.height, artwork.argb) }
        Image(image, null, shaped, contentScale = contentScale)
        return
    }
    // Placeholder gradient when no usable frame is available
    val palettes = listOf(
        listOf(Color(0xFF092D27), Color(0xFF14564D), Color(0xFFEF5C30)), listOf(Color(0xFF172758), Color(0xFF197FCA), Color(0xFFFF43AA)),
        listOf(Color(0xFF200D2A), Color(0xFFC21C71), Color(0xFF4ED4FF)), listOf(Color(0xFF2E84D7), Color(0xFF63C4FF), Color.White),
        listOf(Color(0xFF181818), Color(0xFF624A82), Color(0xFFAD22FF)), listOf(Color(0xFF4A311F), Color(0xFFB4462A), Color(0xFFFFDD58))
    )[index.mod(6)]
    Canvas(shaped) {
        // A diagonal gradient of the first two colors runs from the top-left to the bottom-right
        // corner.
        drawRect(Brush.linearGradient(palettes.take(2), Offset.Zero, Offset(size.width, size.height)))
        // Both circle radii scale with height, so a wide canvas keeps round circles that do not
        // stretch with width.
        drawCircle(palettes[2].copy(alpha = 0.37254903f), size.height * 0.42f, Offset(size.width * 0.78f, size.height * 0.28f))
        drawCircle(Color.White.copy(alpha = 0.4509804f), size.height * 0.18f, Offset(size.width * 0.28f, size.height * 0.58f))
    }
}

@Composable
internal fun ChromeIconButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false, enabled: Boolean = true, icon: org.jetbrains.compose.resources.DrawableResource? = null, compact: Boolean = false, content: (@Composable () -> Unit)? = null) {
    // Compact buttons are a fixed 28dp square that outranks ChromeButton's height because it comes
    // first; the others take controlHeight as width and, without wrapLabel, the same height,
    // making a square.
    val dimension = if (compact) Modifier.size(28.dp) else Modifier.width(skinDimension("controlHeight", 38.dp))
    // Arguments are passed by position up to icon, so reordering ChromeButton's leading parameters
    // would silently change what these mean.
    ChromeButton(label, onClick, modifier.then(dimension), selected, enabled, icon, content = content, compact = compact)
}

/**
 * The caller's size comes before ChromeButton's height modifier and therefore wins, so the button
 * is pageHeaderActionSize square with a pageHeaderIconSize icon and is never drawn as selected.
 */
@Composable
internal fun PageHeaderIconButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: org.jetbrains.compose.resources.DrawableResource? = null, content: (@Composable () -> Unit)? = null) =
    ChromeButton(label, onClick, modifier.size(pageHeaderActionSize), enabled = enabled, icon = icon, content = content, iconSize = pageHeaderIconSize)
