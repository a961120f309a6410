/*
 * Builds the header for a game browsing screen. It holds a title, a search field, a sort selector,
 * caller-supplied filters and a toolbar of profile, module, extension and import actions.
 * GameBrowserHeader reads its available size and chooses between two layouts: a single row on wide
 * landscape space, or a stacked column. The toolbar is declared once as a composable lambda and
 * dropped into whichever layout is chosen, so both layouts show the same actions.
 * GameBrowserSearch draws the rounded search field and shows the label as a placeholder until text
 * is typed.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_search
import com.pelririo.nelkano.ui.screens.community.CommunityProfileButton
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface
import com.pelririo.nelkano.ui.theme.skinDimension
import kotlin.comparisons.minOf
import org.jetbrains.compose.resources.painterResource

/**
 * The filters slot receives a modifier and a compact flag, which is false in the wide row and true
 * in the stacked column. itemCount is only ever shown in the stacked layout.
 */
@Composable
fun GameBrowserHeader(
    title: String,
    query: String,
    onQuery: (String) -> Unit,
    onImport: () -> Unit,
    importEnabled: Boolean,
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    sortMode: LibrarySortMode,
    onSort: (LibrarySortMode) -> Unit,
    allowDateSort: Boolean = true,
    itemCount: String? = null,
    searchLabel: String = "Buscar juegos",
    onProfile: (() -> Unit)? = null,
    filters: @Composable (Modifier, Boolean) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Both conditions must hold. For example, 700x900dp portrait stays stacked, while
        // 700x400dp uses the single row.
        val wide = maxWidth >= 600.dp && maxWidth > maxHeight
        // Clamped at 1 so the sort selector widths below grow with larger text but never shrink
        // below their base width.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        // Order is fixed: the profile button (only when onProfile is given), then global module
        // actions, then extension buttons, and the import button last.
        val toolbar = @Composable {
            if (onProfile != null) CommunityProfileButton(onProfile)
            GlobalModuleHeaderActions(extensions, onAction, context, showLabel = true)
            // Between 600dp and 720dp in the wide row only one extension action is shown;
            // otherwise up to two are shown. The compact style is used only in the stacked layout.
            ExtensionToolbar(
                slot = UiSlot.LIBRARY_HEADER_ACTION,
                context = context,
                extensions = extensions,
                onAction = onAction,
                maxVisible = if (wide && maxWidth < 720.dp) 1 else 2,
                compact = !wide
            )
            PageHeaderIconButton("Importar juegos", onImport, enabled = importEnabled, icon = Res.drawable.ui_add)
        }
        if (wide) {
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = 62.dp)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title appears in the wide row only from 960dp; below that the weighted
                // search field absorbs the space.
                if (this@BoxWithConstraints.maxWidth >= 960.dp) {
                    MainPageTitle(title)
                }
                GameBrowserSearch(
                    query, onQuery, searchLabel, Modifier.weight(1f), compact = false
                )
                // Width is the smaller of 140dp times fontScale and 23% of the header. For
                // example, 800dp wide at fontScale 1.3 gives min(182, 184) = 182dp.
                LibrarySortFilter(
                    sortMode,
                    onSort,
                    allowDateSort,
                    Modifier.width(minOf(140.dp * fontScale, this@BoxWithConstraints.maxWidth * 0.23f))
                )
                // Capped at the smaller of 330dp and 40% of the header width; wrapContentWidth
                // lets narrower filter content take less than the cap.
                filters(
                    Modifier.widthIn(max = minOf(330.dp, this@BoxWithConstraints.maxWidth * 0.40f)).wrapContentWidth(),
                    false
                )
                toolbar()
            }
        } else {
            // The stacked layout has three parts: title with toolbar, then search with sort, then
            // filters at full width.
            Column(
                Modifier.padding(
                    start = 9.dp,
                    top = 1.dp,
                    end = 9.dp,
                    bottom = 5.dp
                ),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Row measures unweighted children before weighted ones, so this inner box
                    // gets whatever width the toolbar leaves, and its own maxWidth reflects that
                    // remainder.
                    BoxWithConstraints(Modifier.weight(1f)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // fill = false lets a short title stay narrow, while a long title can
                            // still shrink so the count keeps room.
                            MainPageTitle(
                                title,
                                Modifier.weight(1f, fill = false)
                            )
                            // Here this@BoxWithConstraints resolves to the inner box, so the count
                            // needs 176dp left beside the toolbar, not 176dp of the whole header.
                            if (this@BoxWithConstraints.maxWidth >= 176.dp && itemCount != null) {
                                LocalizedText(
                                    itemCount,
                                    color = NelkanoColors.muted,
                                    fontSize = 10.sp,
                                    letterSpacing = 0.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    toolbar()
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    GameBrowserSearch(
                        query, onQuery, searchLabel, Modifier.weight(1f), compact = true
                    )
                    // Uses the outer header width. At 360dp and fontScale 1 this gives min(130,
                    // 165.6) = 130dp.
                    LibrarySortFilter(
                        sortMode,
                        onSort,
                        allowDateSort,
                        Modifier.width(minOf(130.dp * fontScale, this@BoxWithConstraints.maxWidth * 0.46f)),
                        compact = true
                    )
                }
                // Full width with compact true, matching the stacked layout.
                filters(Modifier.fillMaxWidth(), true)
            }
        }
    }
}

@Composable
internal fun GameBrowserSearch(
    query: String,
    onQuery: (String) -> Unit,
    searchLabel: String,
    modifier: Modifier,
    compact: Boolean,
) {
    // Localized once for the accessibility description. The placeholder below passes the raw label
    // to LocalizedText instead.
    val localizedLabel = localized(searchLabel)
    val textStyle = TextStyle(
        color = NelkanoColors.text,
        fontSize = if (compact) 13.sp else 14.sp
    )
    // In compact mode, a fixed fill is used when the theme background is exactly one specific
    // color. Any other background gets a 0.52 blend of background and surface. Non-compact mode
    // uses surfaceSoft.
    val searchSurface = if (compact) {
        if (NelkanoColors.background == Color(0xFF121119)) {
            Color(0xFF24212D)
        } else mixSurface(
            NelkanoColors.background,
            NelkanoColors.surface,
            0.52f,
        )
    } else NelkanoColors.surfaceSoft
    // Compact fields are a fixed 30dp. Otherwise the skin's controlHeight value is used, falling
    // back to 38dp.
    val searchHeight = if (compact) 30.dp else skinDimension("controlHeight", 38.dp)
    Row(
        modifier
            .height(searchHeight)
            .background(searchSurface, SkinShape(9.dp))
            .border(1.dp, NelkanoColors.border, SkinShape(9.dp))
            .padding(horizontal = if (compact) 9.dp else 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description is given, since the text field itself carries the label for
        // accessibility.
        Image(
            painterResource(Res.drawable.ui_search),
            null,
            Modifier.size(if (compact) 15.dp else 16.dp),
            colorFilter = ColorFilter.tint(NelkanoColors.muted)
        )
        // The state lives with the caller: the field shows query and reports every edit through
        // onQuery, so typed text only appears once the caller passes the new value back.
        BasicTextField(
            query,
            onQuery,
            Modifier.weight(1f).padding(start = 8.dp).gamepadTextField().semantics {
                contentDescription = localizedLabel
            },
            textStyle = textStyle,
            cursorBrush = SolidColor(NelkanoColors.primary),
            singleLine = true
        ) { field ->
            Box {
                // The placeholder is drawn only while query is empty, and field() comes after it
                // in the Box so the cursor and text are drawn on top.
                if (query.isEmpty()) {
                    LocalizedText(
                        searchLabel,
                        color = NelkanoColors.muted,
                        fontSize = if (compact) 13.sp else 14.sp,
                        letterSpacing = 0.sp,
                        maxLines = 1
                    )
                }
                field()
            }
        }
    }
}
