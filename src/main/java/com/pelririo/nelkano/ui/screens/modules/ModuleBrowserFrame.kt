/*
 * Builds the full-screen module browser shell and two small pieces used inside it: a permission
 * row and a module avatar. ModuleBrowserFrame takes focus, catches Back and Escape, and hands
 * layout to ModuleBrowserFrameContent. That layout stacks a header, then either a tab row or a
 * divider, then a body that fills the remaining height, then an optional footer. The footer's
 * height is capped at a share of the available height and scrolls. The caller owns the tab state:
 * the frame only reports taps through onTab and highlights whichever tab it is given.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll
import com.pelririo.nelkano.ui.components.GamepadUiLayer
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.localized
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.decodeModuleImage
import com.pelririo.nelkano.ui.components.moduleCapabilityLabel
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_check
import com.pelririo.nelkano.ui.resources.ui_modules
import com.pelririo.nelkano.ui.resources.ui_search
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

/**
 * Public entry point. A null selectedTab hides the tab row and shows a plain divider instead.
 * onTab defaults to a no-op, and exploreEnabled only affects the EXPLORE tab; the INSTALLED tab is
 * never disabled.
 */
@Composable
fun ModuleBrowserFrame(
    title: String,
    onBack: () -> Unit,
    selectedTab: ModuleBrowserTab? = null,
    onTab: (ModuleBrowserTab) -> Unit = {},
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    exploreEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The requester is remembered so the same instance survives recomposition.
    // LaunchedEffect(Unit) runs once, on first composition, and focuses the Box so its key handler
    // receives events before any child has been focused.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // onBack reaches both this layer and the key handler below, so a back press can be delivered
    // through either path.
    GamepadUiLayer(true, onBack) {
        Box(
            Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
                        onBack()
                        // Returning true consumes the key so no child also reacts to Back or
                        // Escape.
                        true
                    } else {
                        // Every other key passes on to the focused child, for example a tab
                        // handling gamepad input.
                        false
                    }
                }
                .focusRequester(focus)
                .focusable()
        ) {
            ModuleBrowserFrameContent(title, onBack, selectedTab, onTab, footer, exploreEnabled, content)
        }
    }
}

@Composable
private fun ModuleBrowserFrameContent(
    title: String,
    onBack: () -> Unit,
    selectedTab: ModuleBrowserTab?,
    onTab: (ModuleBrowserTab) -> Unit,
    footer: (@Composable ColumnScope.() -> Unit)?,
    exploreEnabled: Boolean,
    content: @Composable ColumnScope.() -> Unit
) {
    // Builds the spoken description for the back button. EXPLORE gets the "back to installed
    // modules" text, null gets the generic "back" text, and any other tab, such as INSTALLED, gets
    // the "back to settings" text. The chosen string is passed through localized().
    val backLabel = when {
        selectedTab == ModuleBrowserTab.EXPLORE -> "Volver a m\u00f3dulos instalados"
        selectedTab == null -> "Volver"
        else -> "Volver a ajustes"
    }.localized()
    // BoxWithConstraints exposes maxHeight, which the footer uses for its cap. This is the height
    // before the safe-drawing insets are applied to the column.
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val maxSheetHeight = maxHeight

        // Sets the default colour for text and icons inside, so children that pass no colour use
        // NelkanoColors.text.
        CompositionLocalProvider(LocalContentColor provides NelkanoColors.text) {
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .semantics { testTag = "module-browser-surface" }
                    .background(NelkanoColors.background)
                    .pointerInput(Unit) { },
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .semantics { testTag = "module-browser-header" }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button is a fixed 48dp square with zero padding so the arrow glyph
                    // stays centred. Screen readers announce backLabel instead of the glyph.
                    GamepadTextButton(
                        onClick = onBack,
                        modifier = Modifier
                            .size(48.dp)
                            .semantics { contentDescription = backLabel },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("\u2190")
                    }
                    // weight(1f) gives the title all the width left beside the back button. Long
                    // titles stay on one line and end in an ellipsis, and the heading semantics
                    // mark the title for accessibility navigation.
                    LocalizedText(
                        title,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).semantics { heading() },
                    )
                }

                if (selectedTab != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .semantics { testTag = "module-browser-tabs" }
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Draws one tab per enum entry. The label and icon test only for
                        // INSTALLED, so any entry that is not INSTALLED shows the "Explorar" label
                        // and the search icon.
                        ModuleBrowserTab.entries.forEach { tab ->
                            val label = if (tab == ModuleBrowserTab.INSTALLED) "Instalados" else "Explorar"
                            val icon = if (tab == ModuleBrowserTab.INSTALLED) Res.drawable.ui_modules else Res.drawable.ui_search
                            // This is false only for EXPLORE while exploreEnabled is false. For
                            // example, with exploreEnabled = false, INSTALLED stays enabled and
                            // EXPLORE is disabled.
                            val enabled = !(tab == ModuleBrowserTab.EXPLORE && !exploreEnabled)
                            val selected = selectedTab == tab
                            val shape = SkinShape(8.dp)
                            // Disabled is checked first, so a disabled tab shows the disabled
                            // colour even when it is selected. For example, if selectedTab is
                            // EXPLORE and exploreEnabled is false, the EXPLORE tab is drawn
                            // disabled.
                            val contentColor = when {
                                !enabled -> NelkanoColors.disabled
                                selected -> NelkanoColors.text
                                else -> NelkanoColors.muted
                            }
                            // weight(1f) gives each tab the same width. The clip comes before the
                            // background so the fill follows the rounded shape. Both gamepadFocus
                            // and selectable call onTab, and each receives the same enabled flag.
                            Row(
                                Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp)
                                    .clip(shape)
                                    .background(if (selected) NelkanoColors.primarySoft else NelkanoColors.surface)
                                    .border(1.dp, if (selected) NelkanoColors.primarySoft else NelkanoColors.border, shape)
                                    .gamepadFocus({ onTab(tab) }, enabled)
                                    .selectable(
                                        selected = selected,
                                        role = Role.Tab,
                                        enabled = enabled,
                                        onClick = { onTab(tab) },
                                    )
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon has no content description because the text label next
                                // to it already names the tab.
                                InterfaceIcon(icon, null, Modifier.size(16.dp), contentColor)
                                LocalizedText(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = contentColor)
                            }
                        }
                    }
                } else {
                    HorizontalDivider(color = NelkanoColors.border)
                }

                // weight(1f) gives the body all the height the header, tabs and footer leave over.
                // clipToBounds stops overflowing content from drawing over the footer or the
                // header.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .semantics { testTag = "module-browser-body" }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) { content() }

                // The divider and footer are drawn only when a footer lambda is given. With no
                // footer, the body reaches the bottom inset.
                if (footer != null) {
                    HorizontalDivider(color = NelkanoColors.border)
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxSheetHeight * 0.35f)
                            .semantics { testTag = "module-browser-footer" }
                            .gamepadVerticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) { footer() }
                }

            }
        }
    }
}

/**
 * Shows one granted capability as a bordered row with a check icon. The label comes from
 * moduleCapabilityLabel(capabilityId), and weight(1f) lets it take the rest of the row's width.
 */
@Composable
fun ModulePermissionRow(capabilityId: String) {
    val shape = SkinShape(8.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .background(NelkanoColors.surface, shape)
            .border(1.dp, NelkanoColors.border, shape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InterfaceIcon(Res.drawable.ui_check, null, Modifier.size(16.dp), NelkanoColors.primary)
        LocalizedText(moduleCapabilityLabel(capabilityId), fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

/**
 * Shows the module image when bytes decode, and otherwise the first letter of name. The size comes
 * from the caller's modifier.
 */
@Composable
fun ModuleAvatar(name: String, modifier: Modifier = Modifier, bytes: ByteArray? = null) {
    // Keyed on bytes, so decoding runs again only when a different array is passed. runCatching
    // turns a decode exception into null, which makes unreadable image data fall back to the
    // letter.
    val image = remember(bytes) {
        bytes?.let { raw -> runCatching { decodeModuleImage(raw) }.getOrNull() }
    }
    Box(
        modifier
            .clip(SkinShape(10.dp))
            .background(NelkanoColors.primarySoft),
        contentAlignment = Alignment.Center,
    ) {
        // A decoded image is fitted inside a 4dp inset, keeping its aspect ratio within the
        // clipped square.
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // The first character is uppercased and can become more than one letter. An empty name
            // has no first character, so the fixed glyph is shown instead.
            LocalizedText(
                name.firstOrNull()?.uppercase() ?: "\u25a6",
                color = NelkanoColors.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
