/*
 * Shared styling and controls for the community screens, all coloured from NelkanoColors and
 * shaped with SkinShape. The buttons and segments attach gamepadFocus before clickable or
 * selectable and pass the same onClick to both, so gamepad activation and touch run one callback.
 * CommunityHeader draws its own back button when given a callback. PublishCommunityBack is
 * separate: it passes a callback to a host-supplied setter and clears it on dispose. Callers own
 * all state, such as the selected segment and the input text.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.MainPageTitle
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.components.gamepadTextField
import com.pelririo.nelkano.ui.components.pageHeaderActionSize
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

import org.jetbrains.compose.resources.DrawableResource

/**
 * Clips before painting, so the fill stays inside the rounded shape. The border is always surface
 * mixed with border at 0.73, whatever color is passed, so cards with a custom fill keep the same
 * outline.
 */
@Composable
internal fun Modifier.communityCard(radius: Dp = 13.dp, color: Color = NelkanoColors.surface): Modifier {
    val shape = SkinShape(radius)
    return clip(shape)
        .background(color)
        .border(1.dp, NelkanoColors.surface.mixSurface(NelkanoColors.border, 0.73f), shape)
}

/**
 * The same background and surface mix at 0.52 sets the fill of CommunityInput, so any other input
 * that calls this matches it.
 */
@Composable
internal fun communityInputColor(): Color =
    NelkanoColors.background.mixSurface(NelkanoColors.surface, 0.52f)

// Registers the back handler with the host while present and clears it again on dispose.
@Composable
internal fun PublishCommunityBack(back: (() -> Unit)?, onBackChanged: ((() -> Unit)?) -> Unit) {
    // rememberUpdatedState lets the registered lambda reach the newest back and onBackChanged
    // without restarting the effect on every recomposition.
    val currentBack by rememberUpdatedState(back)
    val currentOnBackChanged by rememberUpdatedState(onBackChanged)
    val handlesBack = back != null
    // The effect is keyed only on whether back is null, so the host is called again only when that
    // changes, not each time a new lambda arrives.
    DisposableEffect(handlesBack) {
        // The host gets a wrapper rather than back itself, so it goes on calling the current back
        // after recomposition.
        if (handlesBack) currentOnBackChanged { currentBack?.invoke() }
        // Clears only if this instance registered. When back turns null, the old effect clears
        // with null and the new one registers nothing.
        onDispose { if (handlesBack) currentOnBackChanged(null) }
    }
}

/**
 * The title has weight 1f, so it fills the space left between the optional back button and the
 * actions, which sit at the end of the row.
 */
@Composable
internal fun CommunityHeader(
    title: String,
    back: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        if (back != null) {
            CommunityIconButton(
                label = "Volver",
                icon = Res.drawable.ui_back,
                onClick = back,
            )
        }
        MainPageTitle(title, Modifier.weight(1f))
        actions()
    }
}

/**
 * Disabled wins over primary: a disabled primary button gets the soft container and the disabled
 * tint. The box carries the label as its content description, so the icon inside gets null.
 */
@Composable
internal fun CommunityIconButton(label: String, icon: DrawableResource, onClick: () -> Unit, enabled: Boolean = true, primary: Boolean = false, size: Dp = pageHeaderActionSize) {
    val shape = SkinShape(9.dp)
    val contentColor =
        when {
            !enabled -> NelkanoColors.disabled
            primary -> NelkanoColors.onPrimary
            else -> NelkanoColors.primary
        }
    val container = if (primary && enabled) NelkanoColors.primary else NelkanoColors.surfaceSoft
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(container)
            .gamepadFocus(enabled = enabled, onActivate = onClick)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the button, but at least 14dp: a 24dp button gives 12dp, raised to
        // 14dp, and a 40dp button gives 20dp.
        InterfaceIcon(icon, null, Modifier.size((size / 2).coerceAtLeast(14.dp)), contentColor)
    }
}

@Composable
internal fun CommunityAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: DrawableResource? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    val shape = SkinShape(9.dp)
    // Filled only when both primary and enabled, so a disabled primary action looks like a plain
    // one with a border.
    val filled = primary && enabled
    val contentColor =
        when {
            !enabled -> NelkanoColors.disabled
            filled -> NelkanoColors.onPrimary
            else -> NelkanoColors.text
        }
    // Padding comes after clickable, so the padded area is part of the touch target. Compact mode
    // narrows the side padding from 9dp to 5dp and the gap from 5dp to 4dp.
    Row(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(if (filled) NelkanoColors.primary else NelkanoColors.surfaceSoft)
            .then(if (filled) Modifier else Modifier.border(1.dp, NelkanoColors.border, shape))
            .gamepadFocus(enabled = enabled, onActivate = onClick)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 5.dp else 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 5.dp, Alignment.CenterHorizontally),
    ) {
        if (icon != null) InterfaceIcon(icon, null, Modifier.size(17.dp), contentColor)
        LocalizedText(label, color = contentColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
    }
}

/**
 * Selection is shown by primarySoft behind the tab and bold text in the text colour instead of
 * muted. Clicking only calls onClick, so the caller must change selected. gamepadFocus is always
 * enabled here.
 */
@Composable
internal fun CommunitySegment(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .clip(SkinShape(7.dp))
            .background(if (selected) NelkanoColors.primarySoft else Color.Transparent)
            .gamepadFocus(onActivate = onClick)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        LocalizedText(
            label,
            color = if (selected) NelkanoColors.text else NelkanoColors.muted,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            lineHeight = 18.sp,
        )
    }
}

@Composable
internal fun CommunityInput(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier, icon: DrawableResource? = null, lines: Int = 1) {
    val textStyle = MaterialTheme.typography.bodyMedium.copy(color = NelkanoColors.text, fontSize = 15.sp, lineHeight = 20.sp)
    // With lines equal to 1 the field is single-line. Any other value becomes minLines, so the
    // field starts that tall and can grow.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .heightIn(min = 38.dp)
            .clip(SkinShape(8.dp))
            .background(communityInputColor())
            .border(1.dp, NelkanoColors.border, SkinShape(8.dp))
            .gamepadTextField(),
        textStyle = textStyle,
        singleLine = lines == 1,
        minLines = lines,
        cursorBrush = SolidColor(NelkanoColors.primary),
        decorationBox = { inner ->
            Row(Modifier.fillMaxWidth().heightIn(min = 38.dp).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                if (icon != null) InterfaceIcon(icon, null, Modifier.size(18.dp), NelkanoColors.muted)
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder and the inner field share one TopStart box, so the cursor
                    // sits over the placeholder, which is drawn only while value is empty.
                    if (value.isEmpty()) LocalizedText(placeholder, color = NelkanoColors.muted, style = textStyle)
                    inner()
                }
            }
        },
    )
}

@Composable
internal fun CommunityInitial(
    name: String,
    color: String? = null,
    photo: VideoScreen? = null,
    size: Dp = 31.dp,
    modifier: Modifier = Modifier,
) {
    // Accepts "#RRGGBB" or "RRGGBB"; anything else falls back to the theme colour.
    val custom =
        color?.removePrefix("#")
            ?.takeIf { it.length == 6 }
            ?.toLongOrNull(16)
            ?.let { value -> Color(0xFF000000 or value) }
    // A valid custom colour is mixed half-and-half with surfaceSoft. For example, "#3366CC"
    // becomes opaque 0xFF3366CC before mixing. Text that is not six hex digits, or null, falls
    // back to primarySoft.
    val container = custom?.let { NelkanoColors.surfaceSoft.mixSurface(it, 0.50f) }
        ?: NelkanoColors.primarySoft
    // Avatars over 35dp get a 14dp corner and 18sp text. Smaller ones get 11dp and 14sp.
    Box(modifier.size(size).clip(SkinShape(if (size > 35.dp) 14.dp else 11.dp)).background(container), Alignment.Center) {
        // A photo replaces the letter entirely and is cropped to fill the clipped box, while the
        // container colour still shows behind it.
        if (photo != null) {
            GameArtwork(
                0,
                Modifier.matchParentSize(),
                photo,
                ContentScale.Crop,
            )
        } else {
            LocalizedText(
                name.trim().take(1).uppercase(),
                color = if (container.luminance() > 0.45f) Color(0xFF121119) else Color.White,
                fontSize = if (size > 35.dp) 18.sp else 14.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

@Composable
internal fun CommunitySubtitle(text: String, modifier: Modifier = Modifier, lines: Int = 2) {
    // Longer text is cut with an ellipsis after lines lines, two by default.
    LocalizedText(
        text,
        modifier,
        color = NelkanoColors.muted,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
    )
}
