/*
 * Builds a modal card in Compose. It first turns the parent's maximum height into height budgets
 * for the card, header and footer. It then stacks an optional header row, an optional body and an
 * optional footer in one Column capped at that card height. The `docked` flag switches the shell's
 * padding, corners, background and spacing. `NelkanoModalActions` is a wrapping, end-aligned row
 * intended for the footer slot.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

// NelkanoModalFrame — frame for free-form modal dialogs: an optional header (title, header
// actions, close button), a body and an optional footer.
// Header and footer have their own bounded heights; the body takes the remaining space and
// scrolls when `scrollBody` is set. With a `bottomInset` the frame fills the height and the
// card sits at the bottom, padded above the inset.
@Composable
fun NelkanoModalFrame(
    title: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    closeEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 560.dp,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    scrollBody: Boolean = true,
    headerActions: (@Composable RowScope.() -> Unit)? = null,
    bodyScrollState: ScrollState? = null,
    bottomInset: Dp? = null,
    docked: Boolean = false,
    showBody: Boolean = true,
    body: @Composable ColumnScope.() -> Unit,
) {
    // BoxWithConstraints supplies `maxHeight` for the budgets below. The caller's `modifier` is
    // applied to the inner card Column, not to this Box. With a `bottomInset` the Box fills the
    // height and pins the card to the bottom; otherwise it centres it.
    BoxWithConstraints(
        Modifier.fillMaxWidth().then(if (bottomInset != null) Modifier.fillMaxHeight() else Modifier),
        contentAlignment = if (bottomInset != null) Alignment.BottomCenter else Alignment.Center,
    ) {
        // The bottom inset is capped at 20% of the height; `available` is the height left for the card.
        val inset = bottomInset?.coerceAtMost(maxHeight * 0.20f) ?: 0.dp
        // 10% of the height plus 16dp is kept clear of the card. The 1dp floor keeps the budget
        // positive on very short screens: at maxHeight 10dp, 9 - 16 = -7dp becomes 1dp.
        val available = (maxHeight * 0.9f - 16.dp - inset).coerceAtLeast(1.dp)
        // Header: 30% of the available height, at least 64dp, never more than available.
        val headerMax = (available * 0.30f).coerceAtLeast(64.dp).coerceAtMost(available)
        // Footer: at most 45% of the available height and no more than what the header leaves.
        val bodyAreaMax = (available - headerMax - 48.dp).coerceAtLeast(0.dp)
        // The 48dp subtracted matches the body's 48dp minimum height. Example at maxHeight 800dp
        // and inset 40dp: available = 720 - 16 - 40 = 664; headerMax = 199.2; bodyAreaMax = 416.8;
        // footerMax = min(298.8, 416.8) = 298.8. At maxHeight 100dp with no inset: available = 74
        // and headerMax rises to 64. bodyAreaMax = 74 - 64 - 48 is floored to 0, so footerMax is
        // 0.
        val footerMax = (available * 0.45f).coerceAtMost(bodyAreaMax)

        // MODAL SHELL:
        //  - `docked`: no side padding, top-only rounded corners, a mixed surface background,
        //    and a tighter body gap/padding.
        //  - default: 12dp side padding, SkinShape(12) corners, surfaceSoft background and
        //    16/12dp body padding and gap.
        val sidePadding = if (docked) 0.dp else 12.dp
        // Only the top corners are rounded, so the docked card's bottom edge is square against the
        // bottom of the screen.
        val shape = if (docked) {
            RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
        } else {
            SkinShape(12.dp)
        }
        val background = if (docked) {
            mixSurface(NelkanoColors.surface, NelkanoColors.surfaceSoft, 0.35f)
        } else {
            NelkanoColors.surfaceSoft
        }

        // Sets the default content colour for everything in the card, including caller slots that
        // do not choose their own colour.
        CompositionLocalProvider(LocalContentColor provides NelkanoColors.text) {
            // Modifier order matters here. The padding comes first, so the width cap, the
            // `available` height cap, the background and the border all apply to the card inside
            // that padding. The bottom inset therefore stays as empty space below the drawn card.
            Column(
                modifier = modifier
                    .padding(start = sidePadding, end = sidePadding, bottom = inset)
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .heightIn(max = available)
                    .background(background, shape)
                    .border(1.dp, NelkanoColors.border, shape),
            ){
                // Header row --------------------------------------
                if (title != null || onClose != null || headerActions != null) {
                    // In docked mode the header has a fixed 44dp height and ignores `headerMax`.
                    // Otherwise its height is only capped.
                    val headerModifier = Modifier
                        .fillMaxWidth()
                        .semantics { testTag = "modal-header" }
                        .then(
                            if (docked) Modifier.height(44.dp).padding(horizontal = 10.dp)
                            else Modifier
                                .heightIn(max = headerMax)
                                .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                        )
                    Row(
                        modifier = headerModifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // This Box is laid out even when `title` is null. Its weight takes all
                        // leftover width, so the actions and close button always sit at the end of
                        // the row. The merged semantics expose the title as a single heading node.
                        // Its scroll state lets a tall title fit within the capped header height.
                        Box(
                            Modifier
                                .weight(1f)
                                .semantics(mergeDescendants = true) { heading() }
                                .gamepadVerticalScroll(rememberScrollState()),
                        ) {
                            ProvideTextStyle(MaterialTheme.typography.titleLarge) {
                                title?.invoke()
                            }
                        }
                        // Called with the Row as receiver, so the actions can use RowScope
                        // modifiers.
                        headerActions?.invoke(this)
                        // Three close-button variants are chosen in order. With header actions
                        // present, a PageHeaderIconButton is used. Otherwise docked mode gets a
                        // 24dp ChromeIconButton. Any other case gets a "×" text button.
                        if (onClose != null) {
                            if (headerActions != null) {
                                PageHeaderIconButton(
                                    label = "Cerrar",
                                    onClick = onClose,
                                    icon = Res.drawable.ui_close,
                                    enabled = closeEnabled,
                                )
                            } else if (docked) {
                                ChromeIconButton(
                                    label = "Cerrar",
                                    onClick = onClose,
                                    modifier = Modifier.size(24.dp),
                                    enabled = closeEnabled,
                                    icon = Res.drawable.ui_close,
                                )
                            } else {
                                // The click lambda is remembered keyed on both `closeEnabled` and
                                // `onClose`, so it is rebuilt when either changes. It also checks
                                // `closeEnabled` itself before calling `onClose`. The 48dp minimum
                                // size gives the glyph a larger tap area, and the content
                                // description labels it for accessibility, since the visible label
                                // is only "×".
                                ChromeButton(
                                    label = "×",
                                    onClick = remember(closeEnabled, onClose) { { if (closeEnabled) onClose() } },
                                    enabled = closeEnabled,
                                    modifier = Modifier
                                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                        .semantics { contentDescription = "Cerrar" },
                                )
                            }
                        }
                    }
                    // This divider is drawn only when a header is present.
                    HorizontalDivider(color = NelkanoColors.border)
                }
                // Body--------------------------------------
                if (showBody) {
                    // `fill = false` lets the body shrink to its content, so a short body gives a
                    // short card. A long body takes at most the height left after the header and
                    // footer. Because padding comes after the scroll modifier, it scrolls together
                    // with the content.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .semantics(mergeDescendants = true) { testTag = "modal-body" }
                            .then(
                                // A caller-supplied state keeps the scroll position; otherwise a local one is used.
                                if (scrollBody) Modifier.gamepadVerticalScroll(bodyScrollState ?: rememberScrollState())
                                else Modifier,
                            )
                            .padding(
                                horizontal = if (docked) 10.dp else 16.dp,
                                vertical = if (docked) 12.dp else 16.dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(if (docked) 8.dp else 12.dp),
                        content = body,
                    )
                }
                // Footer, with its own scroll state -------
                if (footer != null) {
                    // This divider is drawn whenever a footer exists, even if the body is hidden.
                    HorizontalDivider(color = NelkanoColors.border)
                    // The footer is capped at `footerMax` and uses its own remembered scroll
                    // state, independent of `bodyScrollState`. With footerMax 0, as in the 100dp
                    // example, it gets no visible height.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = footerMax)
                            .semantics(mergeDescendants = true) { testTag = "modal-footer" }
                            .gamepadVerticalScroll(rememberScrollState())
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = footer,
                    )
                }
            }
        }
    }
}

/** Standard action row for the footer: wraps against narrow widths, end-aligned. */
@Composable
fun NelkanoModalActions(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}
