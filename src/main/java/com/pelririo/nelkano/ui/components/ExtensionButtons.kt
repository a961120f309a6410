/*
 * Renders the buttons that extensions contribute to a UI slot, either as a toolbar or as settings
 * rows. ExtensionButtons picks the form by slot: the three settings-section slots go to
 * ExtensionSettings, which draws one ExtensionSettingsRow per button, and every other slot goes to
 * ExtensionToolbar, which lays out ExtensionToolbarItems in a Row. The toolbar shows up to
 * maxVisible buttons inline and moves the rest into a dropdown opened by a "more" button. Both
 * list builders read LocalExtensionRevision, so providing a new revision recomposes them and calls
 * extensions.buttons again.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.theme.NelkanoColors

/**
 * Revision counter that defaults to 0 when no provider is present. Because it is static, providing
 * a new value recomposes the provider's whole subtree rather than tracking each reader.
 */
val LocalExtensionRevision = staticCompositionLocalOf { 0L }

/**
 * Second getter for the same CompositionLocal. Without the JvmName it would compile to the same
 * JVM getter name as LocalExtensionRevision and the two would clash.
 */
@get:JvmName("localExtensionRevisionAlias")
val localExtensionRevision get() = LocalExtensionRevision

/**
 * True only when both the module id is "nelkano.friends" and the contribution id is "friends".
 */
fun ExtensionButton.isFriendsProfileShortcut(): Boolean =
    contribution.moduleId.value == "nelkano.friends" && contribution.id == "friends"

@Composable
fun ExtensionToolbar(
    slot: UiSlot,
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    maxVisible: Int = 2,
    showLabels: Boolean = false,
    compact: Boolean = false,
) {
    // Always passes stretch = false, so toolbar items keep their natural width with 4 dp spacing.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { ExtensionToolbarItems(slot, context, extensions, onAction, maxVisible, showLabels, false, compact) }
}

/**
 * Declared on RowScope so that stretch can use Modifier.weight, which only exists inside a Row.
 */
@Composable
fun RowScope.ExtensionToolbarItems(
    slot: UiSlot,
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    maxVisible: Int = 2,
    showLabels: Boolean = false,
    stretch: Boolean = false,
    compact: Boolean = false,
) {
    // Read so that a revision change recomposes the button list.
    LocalExtensionRevision.current
    // Only the library header drops the friends shortcut; other slots keep it. Filtering happens
    // before take and drop, so the dropped button does not count toward maxVisible.
    val buttons = extensions.buttons(slot, context).filter {
        slot != UiSlot.LIBRARY_HEADER_ACTION || !it.isFriendsProfileShortcut()
    }
    // weight(1f) gives every stretched item, including the overflow button, an equal share of the
    // row's width.
    val itemModifier = if (stretch) Modifier.weight(1f) else Modifier
    val compactHeaderAction = slot == UiSlot.LIBRARY_HEADER_ACTION
    // For example, with 5 buttons and maxVisible 2, the first two are drawn here and the other
    // three go to the dropdown. With maxVisible 0 every button goes to the menu, and take rejects
    // a negative count.
    buttons.take(maxVisible).forEach { button ->
        if (showLabels) {
            // visuallyEnabled sets the look, while contribution.enabled decides whether a click
            // reaches onAction. The two can differ, so both are checked.
            ChromeButton(
                button.contribution.label,
                onClick = { if (button.contribution.enabled) onAction(button) },
                enabled = button.visuallyEnabled,
                modifier = if (stretch) itemModifier else Modifier.widthIn(min = 80.dp, max = 160.dp),
            )
        } else {
            // The button label becomes the accessibility description, because icon-only buttons
            // show no text.
            val buttonModifier = (if (stretch) Modifier.fillMaxWidth() else Modifier).semantics { contentDescription = button.contribution.label }
            Box(modifier = itemModifier, contentAlignment = Alignment.TopStart) {
                // Shared by both button kinds. The player slot never tints, other slots grey the
                // icon when it is not visually enabled, and the icon size is pageHeaderIconSize in
                // the library header, otherwise 15 dp when compact and 24 dp when not.
                val content: (@Composable () -> Unit) = {
                    val tint = if (slot == UiSlot.PLAYER_SYSTEM_BUTTON || button.visuallyEnabled) null else NelkanoColors.disabled
                    ModuleIcon(
                        extensions,
                        button.contribution.iconOwner ?: button.contribution.moduleId,
                        button.contribution.icon,
                        button.contribution.label,
                        Modifier.size(if (compactHeaderAction) pageHeaderIconSize else if (compact) 15.dp else 24.dp),
                        tint,
                        playerChrome = slot == UiSlot.PLAYER_SYSTEM_BUTTON,
                    )
                }
                // The library header slot uses the page-header button style. All other slots use
                // the chrome style.
                if (compactHeaderAction) {
                    PageHeaderIconButton(
                        label = button.contribution.label,
                        onClick = { if (button.contribution.enabled) onAction(button) },
                        modifier = buttonModifier,
                        enabled = button.visuallyEnabled,
                        content = content,
                    )
                } else {
                    ChromeIconButton(
                        label = button.contribution.label,
                        onClick = { if (button.contribution.enabled) onAction(button) },
                        modifier = buttonModifier,
                        enabled = button.visuallyEnabled,
                        content = content,
                    )
                }
                // Draws a 10 dp dot in the top end corner only when the count is positive. The
                // number itself appears only in the accessibility description.
                if (button.contribution.badgeCount > 0) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .size(10.dp)
                            .background(MaterialTheme.colorScheme.error, CircleShape)
                            .border(1.dp, NelkanoColors.surface, CircleShape)
                            .semantics { contentDescription = "${button.contribution.badgeCount} notificaciones pendientes" }
                    )
                }
            }
        }
    }
    // Created only when some buttons overflow. If the list later shrinks to maxVisible or fewer,
    // the remembered expanded state is discarded, so the menu starts closed when it reappears.
    if (buttons.size > maxVisible) {
        var expanded by remember { mutableStateOf(false) }
        Box(modifier = itemModifier, contentAlignment = Alignment.TopStart) {
            if (compactHeaderAction) {
                PageHeaderIconButton("M\u00e1s acciones", { expanded = true }, icon = Res.drawable.ui_more)
            } else {
                ChromeIconButton(
                    "M\u00e1s acciones",
                    { expanded = true },
                    if (stretch) Modifier.fillMaxWidth() else Modifier,
                    icon = Res.drawable.ui_more,
                )
            }
            // Dismissing the menu only resets expanded and runs no action.
            GamepadDropdownMenu(expanded, { expanded = false }) {
                buttons.drop(maxVisible).forEach { button ->
                    val menuEnabled = button.contribution.enabled
                    // Closes the menu before running the action, so an action that opens other UI
                    // does not leave the dropdown showing.
                    GamepadDropdownMenuItem(
                        text = { LocalizedText(button.contribution.label) },
                        onClick = { expanded = false; onAction(button) },
                        enabled = menuEnabled,
                        leadingIcon = {
                            ModuleIcon(
                                extensions,
                                button.contribution.iconOwner ?: button.contribution.moduleId,
                                button.contribution.icon,
                                button.contribution.label,
                                Modifier.size(24.dp),
                                if (slot == UiSlot.PLAYER_SYSTEM_BUTTON || button.contribution.enabled) null else NelkanoColors.disabled,
                                playerChrome = slot == UiSlot.PLAYER_SYSTEM_BUTTON,
                            )
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun ExtensionSettings(
    slot: UiSlot,
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    category: String? = null,
) {
    // Read so that a revision change recomposes the rows.
    LocalExtensionRevision.current
    // A null category shows every button for the slot. Otherwise only buttons whose category is
    // exactly equal are shown.
    extensions.buttons(slot, context).filter { category == null || it.contribution.category == category }.forEach { button ->
        ExtensionSettingsRow(button, extensions, onAction)
    }
}

@Composable
fun ExtensionSettingsRow(
    button: ExtensionButton,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    compact: Boolean = false,
) {
    val contribution = button.contribution
    // A null description becomes an empty subtitle. The fallback icon is used only when the icon
    // has no separate owner or its owner is the contributing module itself.
    SettingsRow(
        title = contribution.label,
        subtitle = contribution.description.orEmpty(),
        enabled = contribution.enabled,
        onClick = { onAction(button) },
        iconContent = {
            ModuleIcon(
                extensions,
                contribution.iconOwner ?: contribution.moduleId,
                contribution.icon,
                contribution.label,
                Modifier.size(if (compact) 15.dp else 22.dp),
                tint = if (contribution.enabled) NelkanoColors.primary else NelkanoColors.disabled,
                fallbackIcon = if (contribution.iconOwner != null && contribution.iconOwner != contribution.moduleId) null
                    else interfaceSettingIcon(contribution.moduleId.value, contribution.id),
            )
        },
        trailingContent = if (contribution.kind == "toggle") {
            {
                // Shown only for kind "toggle". The checked state comes from the contribution, and
                // the new value is ignored, so the switch moves only after onAction leads to an
                // updated contribution.
                Switch(
                    checked = contribution.checked,
                    onCheckedChange = { onAction(button) },
                    enabled = contribution.enabled,
                )
            }
        } else null,
        compact = compact,
    )
}

/** Renders settings sections as setting rows and every other slot as a toolbar. */
@Composable
fun ExtensionButtons(
    slot: UiSlot,
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
) {
    // Settings sections get rows with no category filter. Every other slot gets the default
    // toolbar: two visible buttons, icons only, and not compact.
    if (slot in setOf(UiSlot.SETTINGS_SECTION, UiSlot.SYSTEM_SETTINGS_SECTION, UiSlot.EMULATION_SETTINGS_SECTION)) {
        ExtensionSettings(slot, context, extensions, onAction)
    } else ExtensionToolbar(slot, context, extensions, onAction)
}
