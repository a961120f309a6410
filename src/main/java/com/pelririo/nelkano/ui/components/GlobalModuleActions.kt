/*
 * Two composables draw buttons that modules contribute through an ExtensionUi: one as a row of
 * header actions and one as draggable floating buttons over the screen. Each one asks
 * extensions.buttons for its slot with the current UiContext and caches the list with remember, so
 * the query runs again only when the extensions, the context or LocalExtensionRevision changes.
 * Each slot draws at most three buttons. A button can be activated by gamepad focus or by a click,
 * and both call the same onAction, but only while its contribution is enabled. Floating buttons
 * store their position as fractions of the free area, so they keep their relative place when the
 * container is resized.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlin.math.roundToInt

/**
 * Renderiza acciones globales de módulos en la cabecera principal.
 */
@Composable
fun GlobalModuleHeaderActions(
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    context: UiContext = LocalExtensionContext.current,
    showLabel: Boolean = true
) {
    val revision = LocalExtensionRevision.current
    // Because revision is a key, a change in LocalExtensionRevision runs the query again even when
    // extensions and context are the same objects. Friends profile shortcuts are removed before
    // the limit of three is applied, so they never use up a header slot.
    val actions = remember(extensions, context, revision) {
        extensions.buttons(UiSlot.APP_GLOBAL_ACTION, context)
            .filterNot { it.isFriendsProfileShortcut() }
    }
    // Only the first three remaining actions are drawn, and the rest are dropped without notice.
    actions.take(3).forEach { action ->
        val contribution = action.contribution
        // With a label, the button is at least PageHeaderActionSize tall and grows to fit its
        // text. Without a label, it is a fixed square of that size.
        val sizeModifier = if (showLabel) {
            Modifier.heightIn(min = PageHeaderActionSize).padding(horizontal = 12.dp)
        } else {
            Modifier.size(PageHeaderActionSize)
        }
        // The same contribution.enabled flag controls both gamepadFocus and clickable, so a
        // disabled action ignores both kinds of input.
        Row(
            modifier = Modifier
                .semantics { testTag = "module-global-${contribution.moduleId.value}-${contribution.id}" }
                .background(NelkanoColors.primarySoft, SkinShape(12.dp))
                .gamepadFocus(
                    onActivate = { onAction(action) },
                    enabled = contribution.enabled
                )
                .clickable(enabled = contribution.enabled) { onAction(action) }
                .then(sizeModifier),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ModuleIcon(
                ui = extensions,
                moduleId = contribution.moduleId,
                icon = contribution.icon,
                contentDescription = contribution.label,
                modifier = Modifier.size(PageHeaderIconSize),
                tint = NelkanoColors.primary
            )
            if (showLabel) {
                LocalizedText(
                    text = contribution.label,
                    modifier = Modifier.widthIn(max = 120.dp),
                    color = NelkanoColors.text,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Renderiza botones flotantes arrastrables de módulos.
 */
@Composable
fun GlobalModuleFloatingActions(
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    context: UiContext = LocalExtensionContext.current,
    modifier: Modifier = Modifier
) {
    val revision = LocalExtensionRevision.current
    val actions = remember(extensions, context, revision) {
        extensions.buttons(UiSlot.APP_FLOATING_ACTION, context)
    }
    // The function returns before BoxWithConstraints when there are no actions, so no full-screen
    // layer is added for an empty slot.
    if (actions.isEmpty()) return

    // The inset padding keeps the buttons clear of system bars and cutouts, so maxWidth and
    // maxHeight below are measured inside that padding.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        val density = LocalDensity.current
        // The 56 dp margin is 4 dp larger than the button, so at fraction 1 a button stops 4 dp
        // short of the edge. The range is clamped to zero when the container is smaller than the
        // margin.
        val buttonSize = 52.dp
        // Drag range in pixels, reserving a fixed margin at the right and bottom edges
        val maxXPx = with(density) { (maxWidth - 56.dp).coerceAtLeast(0.dp).toPx() }
        val maxYPx = with(density) { (maxHeight - 56.dp).coerceAtLeast(0.dp).toPx() }
        actions.take(3).forEachIndexed { index, action ->
            val contribution = action.contribution
            // The position is keyed by module id and contribution id, not by index, so each button
            // keeps its own place across recomposition and saved-state restore.
            val xFraction = rememberSaveable(contribution.moduleId.value, contribution.id) {
                mutableStateOf(0.9f)
            }
            val yFraction = rememberSaveable(contribution.moduleId.value, contribution.id) {
                // The default positions step downward: indexes 0, 1 and 2 start at 0.55, 0.67 and
                // 0.79 of the vertical range. For example, with a 600 dp height the range is 544
                // dp, so index 1 starts about 364 dp down.
                mutableStateOf(0.55f + index * 0.12f)
            }
            Box(
                modifier = Modifier
                    .semantics { testTag = "module-floating-${contribution.moduleId.value}-${contribution.id}" }
                    .offset {
                        // The fractions are read inside the layout-phase offset lambda, so
                        // dragging moves the button without recomposing it. Both values are
                        // clamped again here.
                        IntOffset(
                            (xFraction.value.coerceIn(0f, 1f) * maxXPx).roundToInt(),
                            (yFraction.value.coerceIn(0f, 1f) * maxYPx).roundToInt()
                        )
                    }
                    .size(buttonSize)
                    .background(NelkanoColors.primarySoft, SkinShape(18.dp))
                    .pointerInput(contribution.moduleId, contribution.id, maxXPx, maxYPx) {
                        // The keys include maxXPx and maxYPx, so the detector restarts with the
                        // new ranges after a resize instead of dividing by old values.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // A pixel drag becomes a fraction by dividing it by the range. For
                            // example, 50 px in a 500 px range adds 0.1. The check against zero
                            // leaves an axis fixed when its range has collapsed.
                            if (maxXPx > 0f) {
                                xFraction.value = (xFraction.value + dragAmount.x / maxXPx)
                                    .coerceIn(0f, 1f)
                            }
                            if (maxYPx > 0f) {
                                yFraction.value = (yFraction.value + dragAmount.y / maxYPx)
                                    .coerceIn(0f, 1f)
                            }
                        }
                    }
                    .gamepadFocus(
                        onActivate = { onAction(action) },
                        enabled = contribution.enabled
                    )
                    .clickable(enabled = contribution.enabled) { onAction(action) },
                contentAlignment = Alignment.Center
            ) {
                // Floating buttons show no text, so the label reaches users only as the icon's
                // content description.
                ModuleIcon(
                    ui = extensions,
                    moduleId = contribution.moduleId,
                    icon = contribution.icon,
                    contentDescription = contribution.label,
                    modifier = Modifier.size(26.dp),
                    tint = NelkanoColors.primary
                )
            }
        }
    }
}
