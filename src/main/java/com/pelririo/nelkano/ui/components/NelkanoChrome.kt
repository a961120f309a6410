/*
 * Draws the shared page chrome: a tinted background gradient, page headers and titles, content
 * padding, and the bottom or side navigation bar. The nav bar's overlap is handed down through
 * LocalBottomNavigationOverlap, and pageContentPadding adds it to the bottom padding of any page
 * below a provider. The nav bar lists the app destinations and takes each icon from the selected
 * skin's "icons" map when the skin has one, otherwise from the bundled drawables. Taps and gamepad
 * activation both go to the caller's onSelect, and every color comes from NelkanoColors, blended
 * with mixSurface.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.navigation.AppDestination
import com.pelririo.nelkano.ui.navigation.excludeMainPageSwipe
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.resources.ui_home
import com.pelririo.nelkano.ui.resources.ui_library
import com.pelririo.nelkano.ui.resources.ui_settings
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.mixSurface
import com.pelririo.nelkano.ui.theme.skinDimension

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Used only when NelkanoBottomNav runs with bottom = true; the other layout uses a fixed 52.dp
 * instead.
 */
val NelkanoBottomNavHeight: Dp = 58.dp

/**
 * The default is 0.dp, so pageContentPadding adds nothing unless an ancestor provides a value;
 * because the local is static, changing the provided value recomposes the whole subtree under the
 * provider.
 */
val LocalBottomNavigationOverlap: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

val PageHeaderActionSize: Dp = 38.dp

val PageHeaderIconSize: Dp = 19.dp

/**
 * On the JVM both this property and PageHeaderActionSize would compile to a getter named
 * getPageHeaderActionSize, so the alias's getter is renamed to avoid a platform declaration clash;
 * the same holds for the icon size alias below.
 */
@get:JvmName("pageHeaderActionSizeAlias")
val pageHeaderActionSize: Dp get() = PageHeaderActionSize

@get:JvmName("pageHeaderIconSizeAlias")
val pageHeaderIconSize: Dp get() = PageHeaderIconSize

/**
 * The bottom padding defaults to top and then gains the provided nav overlap; for example
 * horizontal = 16.dp and top = 8.dp under an overlap of 58.dp give bottom = 66.dp.
 */
@Composable
fun pageContentPadding(
    horizontal: Dp,
    top: Dp = 0.dp,
    bottom: Dp = top,
): PaddingValues = PaddingValues(
    start = horizontal,
    top = top,
    end = horizontal,
    bottom = bottom + LocalBottomNavigationOverlap.current,
)

@Composable
fun Modifier.pageGradient(): Modifier {
    val background = NelkanoColors.background
    // The tint is 0.13 when the background is lighter than the text (a light palette) and 0.14
    // otherwise.
    val boldness = if (background.luminance() > NelkanoColors.text.luminance()) 0.13f else 0.14f
    val color = mixSurface(background, NelkanoColors.primary, boldness)
    // drawWithCache builds the brush once and builds it again only when the size or the read state
    // changes, not on every draw.
    return drawWithCache {
        // For a 400 by 1000 px area the gradient is centred at (300, 0) with radius 460 px, so the
        // tint fades into the plain background a little below the top half.
        val center = Offset(x = size.width * 0.75f, y = 0f)
        // Brush.radialGradient needs a positive radius, so a zero-height layout is clamped to 1
        // px.
        val radius = (size.height * 0.46f).coerceAtLeast(1f)
        val brush = Brush.radialGradient(
            colors = listOf(color, background),
            center = center,
            radius = radius,
        )
        onDrawBehind {
            drawRect(brush = brush)
        }
    }
}

@Composable
fun MainPageTitle(title: String, modifier: Modifier = Modifier) {
    // The title is kept to one ellipsized line and marked as a heading so accessibility services
    // can jump to it.
    LocalizedText(
        text = title,
        modifier = modifier.semantics { heading() },
        color = NelkanoColors.text,
        fontSize = 26.sp,
        lineHeight = 29.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun NelkanoPageHeader(
    title: String,
    horizontalPadding: Dp,
    home: Boolean = false,
    mainPage: Boolean = true,
    actions: @Composable () -> Unit = {},
) {
    // Home headers use a fixed 41.dp minimum; other headers let the skin set "headerHeight" and
    // fall back to 62.dp.
    val minimumHeight = if (home) 41.dp else skinDimension("headerHeight", 62.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minimumHeight)
            .padding(horizontal = horizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (mainPage) {
            // The title takes weight 1f, so the actions keep their natural width at the end and a
            // long title is ellipsized first.
            MainPageTitle(title, Modifier.weight(1f))
        } else {
            LocalizedText(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
                color = NelkanoColors.text,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        actions()
    }
    // The divider is emitted as a sibling of the Row, not inside it, so it appears below the
    // header only when the caller lays the header out in a Column.
    if (!home) {
        HorizontalDivider(thickness = 1.dp, color = NelkanoColors.border)
    }
}

@Composable
fun NelkanoBottomNav(
    selected: AppDestination,
    compact: Boolean,
    extensions: ExtensionUi = EmptyExtensionUi,
    communityEnabled: Boolean = false,
    bottom: Boolean = false,
    onSelect: (AppDestination) -> Unit,
) {
    // The surface is tagged "navigation", and everything the bar draws is built inside its content
    // lambda.
    ExtensionInlineSurface("navigation") {
        val backgroundColor = NelkanoColors.background
        val surfaceColor = NelkanoColors.surface
        val topBackground = mixSurface(backgroundColor, surfaceColor, 0.42f)
        val bottomEdge = mixSurface(surfaceColor, NelkanoColors.border, 0.73f)
        // In bottom mode the bar becomes translucent (74% fill, 55% edge) and its icons grow from
        // 21.dp to 28.dp.
        val edgeFill = if (bottom) bottomEdge.copy(alpha = 0.55f) else bottomEdge
        val iconSize = if (bottom) 28.dp else 21.dp
        val surfaceFill = if (bottom) topBackground.copy(alpha = 0.74f) else topBackground
        val containerHeight = if (bottom) NelkanoBottomNavHeight else 52.dp
        // Only the bottom mode pads for the safe drawing insets, and only on the horizontal and
        // bottom sides.
        val containerInsets = if (bottom) {
            Modifier.windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
            )
        } else {
            Modifier
        }
        // The background and top edge line come before the insets padding, so they also fill the
        // inset area, while the height comes after it; the total height is therefore
        // containerHeight plus the bottom inset.
        Row(
            modifier = Modifier
                .excludeMainPageSwipe()
                .fillMaxWidth()
                .background(surfaceFill)
                .drawBehind {
                    // A 1.dp line across the full width at y = 0 marks the bar's top edge.
                    drawLine(
                        color = edgeFill,
                        start = Offset.Zero,
                        end = Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                .then(containerInsets)
                .height(containerHeight)
                .padding(horizontal = 3.dp, vertical = 3.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // COMMUNITY is dropped unless communityEnabled is true and the other entries keep
            // their enum order; each entry gets weight 1f, so the tabs share the width equally.
            AppDestination.entries.filterNot { it == AppDestination.COMMUNITY && !communityEnabled }.forEach { destination ->
                val gamepadNavigation = LocalGamepadNavigation.current
                val currentSelection = selected == destination
                val color = if (currentSelection) NelkanoColors.primary else NelkanoColors.muted
                // Tracks focus for each tab so the gamepad focus border can be shown.
                var focused by remember { mutableStateOf(false) }
                // This when is exhaustive over AppDestination, so adding an entry to the enum
                // needs a new case here.
                val icon = when (destination) {
                    AppDestination.HOME -> Res.drawable.ui_home
                    AppDestination.LIBRARY -> Res.drawable.ui_library
                    AppDestination.SAVES -> Res.drawable.ui_artwork
                    AppDestination.COMMUNITY -> Res.drawable.ui_friends
                    AppDestination.SETTINGS -> Res.drawable.ui_settings
                }
                // Gamepad activation and a normal click both call onSelect. The border is always
                // drawn, but it is transparent unless gamepad navigation is active and the tab has
                // focus, so the layout does not shift when focus moves.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .gamepadFocus(onActivate = { onSelect(destination) }, navigation = true)
                        .onFocusChanged { focused = it.isFocused }
                        .border(1.dp, if (gamepadNavigation && focused) NelkanoColors.primary else Color.Transparent)
                        .selectable(
                            selected = currentSelection,
                            role = Role.Tab,
                            onClick = { onSelect(destination) },
                        )
                        .padding(top = 2.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected skin may replace the bundled icon through its "icons" map.
                    val navIcon = extensions.selectedSkin()
                        ?.let { skin ->
                            val moduleId = skin.moduleId
                            // The key is "nav." plus the lowercase enum name, so SETTINGS looks up
                            // "nav.settings". A missing model, map or key makes the let return
                            // null and the bundled icon is used. The kotlinx jsonObject and
                            // jsonPrimitive accessors throw if the entries have the wrong JSON
                            // shape.
                            val identifier = skin.model?.get("icons")?.jsonObject
                                ?.get("nav.${destination.name.lowercase()}")
                                ?.jsonPrimitive
                                ?.content
                                ?: return@let null
                            moduleId to identifier
                        }
                    if (navIcon != null) {
                        val (moduleId, iconId) = navIcon
                        ModuleIcon(
                            ui = extensions,
                            moduleId = moduleId,
                            icon = iconId,
                            contentDescription = destination.title,
                            modifier = Modifier.size(iconSize),
                        )
                    } else {
                        // The bundled icon is tinted with the selection color and has no content
                        // description, while the skin icon above is described with the destination
                        // title.
                        Image(
                            painter = painterResource(icon),
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            colorFilter = ColorFilter.tint(color),
                        )
                    }
                    // The minimum height of 17.dp keeps the label row the same height whether the
                    // compact or the regular font size is used.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 17.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Labels use 10.sp in compact mode and 12.sp otherwise, and they are bold
                        // only for the selected tab.
                        LocalizedText(
                            text = destination.title,
                            color = color,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = if (compact) 10.sp else 12.sp,
                            fontWeight = if (currentSelection) FontWeight.Bold else FontWeight.Medium,
                            letterSpacing = 0.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
