/*
 * Builds the library filter bar in Compose: a system picker that opens a modal list, an overflow
 * menu with view, transfer and reset actions, and a sort dropdown. Every menu row goes through
 * BrowserMenuEntry. That function sends a JSON description of the row (label, enabled, hidden) to
 * the extension assets under a target id, mounts extension content before and after it, and then
 * hides it, yields it to a replacement, or draws it. BrowserModuleFilterActions turns the
 * extension buttons for a slot into the same kind of rows. Open and closed flags are local
 * remembered state in each composable, so no state is shared between them.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.navigation.excludeMainPageSwipe
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_chevron
import com.pelririo.nelkano.ui.resources.ui_columns
import com.pelririo.nelkano.ui.resources.ui_down
import com.pelririo.nelkano.ui.resources.ui_import
import com.pelririo.nelkano.ui.resources.ui_library
import com.pelririo.nelkano.ui.resources.ui_list
import com.pelririo.nelkano.ui.resources.ui_modules
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.resources.ui_reset
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.jetbrains.compose.resources.DrawableResource

/**
 * Lays out the picker button at weight 1.4, then the caller's beforeOptions content, then the
 * optional overflow menu. onSystem receives "" for all systems or a system key. onList acts as a
 * toggle, so the menu items call it only when the chosen view differs from the current one.
 */
@Composable
fun LibraryFilters(
    system: String,
    systems: List<String>,
    onSystem: (String) -> Unit,
    list: Boolean,
    onList: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onTransfers: (() -> Unit)? = null,
    compact: Boolean = false,
    options: Boolean = true,
    beforeOptions: @Composable RowScope.() -> Unit = {},
    overflowActions: @Composable (() -> Unit) -> Unit = {}
) {
    val systemNames = LocalGameSystemNames.current
    // Display name for a system key: "steam" is fixed to "Steam", other keys are looked up in the
    // provided names map, and a missing key falls back to the raw key, so an unknown "foo" shows
    // as "foo".
    fun librarySystemName(name: String): String = if (name == "steam") "Steam" else systemNames[name] ?: name
    // Read when the Row is done to decide whether the picker dialog is composed at all.
    val pickerVisible = remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }
    // In compact mode the picker is fixed at 27dp, the same height as the compact options button
    // beside it.
    val buttonModifier = if (compact) Modifier.fillMaxWidth().height(27.dp) else Modifier.fillMaxWidth()
    Row(
        modifier.fillMaxWidth().excludeMainPageSwipe(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.weight(1.4f), contentAlignment = Alignment.TopStart) {
            val systemToken = when (system) {
                "" -> "Todos"
                "switch" -> "NS"
                "gamecube" -> "GC"
                "chip8" -> "CH8"
                "rpgmaker" -> "RPG"
                "steam" -> "Steam"
                else -> system.uppercase()
            }
            val button = uiTarget("button", systemToken, LocalExtensionContext.current)
            ChromeButton(
                label = if (system.isEmpty()) "Todos los sistemas" else librarySystemName(system),
                onClick = { pickerVisible.value = true },
                modifier = buttonModifier,
                targetId = button,
                trailingIcon = Res.drawable.ui_down,
                compact = compact
            )
        }
        // Runs in RowScope, so the caller's content can use weight alongside the picker.
        beforeOptions()
        if (options) Box(contentAlignment = Alignment.TopStart) {
            ChromeIconButton("Más opciones", { menuExpanded = true }, if (compact) Modifier.size(30.dp, 27.dp) else Modifier, icon = Res.drawable.ui_more, compact = compact)
            GamepadDropdownMenu(menuExpanded, { menuExpanded = false }, width = if (compact) 158.dp else null) {
                // Each action closes the menu first and then runs its callback; overflowActions
                // receives the same closer.
                val dismiss = { menuExpanded = false }
                overflowActions(dismiss)
                // The targetLabel of whichever item is not the current view becomes "Cambiar
                // visualización", so target ids depend on state. In grid mode (list false), the
                // grid item targets "Cuadrícula" and the list item targets "Cambiar
                // visualización".
                BrowserFilterMenuItem("Cuadrícula", { dismiss(); if (list) onList() }, selected = !list, icon = if (compact) Res.drawable.ui_modules else Res.drawable.ui_columns, compact = compact, targetLabel = if (list) "Cambiar visualización" else "Cuadrícula")
                BrowserFilterMenuItem("Lista", { dismiss(); if (!list) onList() }, selected = list, icon = if (compact) Res.drawable.ui_library else Res.drawable.ui_list, compact = compact, targetLabel = if (list) "Lista" else "Cambiar visualización")
                // Shown only when a transfers callback is given; opensPanel adds a chevron on
                // compact rows.
                if (onTransfers != null)
                    BrowserFilterMenuItem("Transferencias", { dismiss(); onTransfers() }, icon = Res.drawable.ui_import, compact = compact, opensPanel = true)
                BrowserFilterMenuItem("Restablecer filtros", { dismiss(); onReset() }, icon = Res.drawable.ui_reset, compact = compact)
            }
        }
    }
    // usePlatformDefaultWidth is false so the modal frame sets its own width. Dismissing the
    // dialog or the frame only clears the flag, without calling onSystem.
    if (pickerVisible.value) {
        PreviewAwareDialog({ pickerVisible.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            NelkanoModalFrame({}, { pickerVisible.value = false }, bottomInset = NelkanoBottomNavHeight) {
                BrowserMenuEntry("Todos los sistemas", { pickerVisible.value = false; onSystem("") }, selected = system.isEmpty(), sheet = true, compact = true)
                systems.filter(String::isNotEmpty).distinct().sortedBy { librarySystemName(it) }.forEach { item ->
                    BrowserMenuEntry(librarySystemName(item), { pickerVisible.value = false; onSystem(item) }, selected = system == item, sheet = true, compact = true)
                }
            }
        }
    }
}

/**
 * Sort dropdown whose button shows the current mode and whose menu lists all three modes, with the
 * date modes enabled only when allowDateSort is true.
 */
@Composable fun LibrarySortFilter(
    sortMode: LibrarySortMode,
    onSort: (LibrarySortMode) -> Unit,
    allowDateSort: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier.excludeMainPageSwipe(), contentAlignment = Alignment.TopStart) {
        // Exhaustive over LibrarySortMode, so adding a mode fails to compile until it has a label
        // here.
        val label = when (sortMode) {
            LibrarySortMode.ALPHABETICAL -> "Nombre"
            LibrarySortMode.DATE_ASC -> "Más antiguos"
            LibrarySortMode.DATE_DESC -> "Más recientes"
        }
        ChromeButton(label, { expanded = true }, Modifier.fillMaxWidth().then(if (compact) Modifier.height(30.dp) else Modifier), trailingIcon = Res.drawable.ui_down, compact = compact)
        GamepadDropdownMenu(expanded, { expanded = false }, width = if (compact) 180.dp else null) {
            listOf(
                LibrarySortMode.ALPHABETICAL to "Nombre (ABC)",
                LibrarySortMode.DATE_ASC to "Más antiguos primero",
                LibrarySortMode.DATE_DESC to "Más recientes primero"
            ).forEach { (mode, text) ->
                val enabled = allowDateSort || mode == LibrarySortMode.ALPHABETICAL
                // When allowDateSort is false, only ALPHABETICAL is enabled. A current date mode
                // still shows as selected, but its row is disabled. The alphabetical row uses
                // "ABC" as its target label, and the date rows use their text.
                BrowserMenuEntry(
                    text,
                    { expanded = false; onSort(mode) },
                    selected = mode == sortMode,
                    enabled = enabled,
                    targetLabel = if (mode == LibrarySortMode.ALPHABETICAL) "ABC" else text,
                    compact = compact
                )
            }
        }
    }
}

/**
 * Public wrapper that turns an optional DrawableResource into the leading icon slot; a null icon
 * leaves no leading slot. Compact icons are 13dp and tinted primary, while others are 18dp and
 * tinted with the text color.
 */
@Composable
fun BrowserFilterMenuItem(
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    icon: DrawableResource? = null,
    enabled: Boolean = true,
    targetLabel: String? = label,
    compact: Boolean = false,
    opensPanel: Boolean = false
) {
    BrowserMenuEntry(
        label,
        onClick,
        selected,
        enabled,
        targetLabel,
        icon?.let { resource -> @Composable {
            InterfaceIcon(resource, label = null, modifier = Modifier.size(if (compact) 13.dp else 18.dp), tint = if (compact) NelkanoColors.primary else NelkanoColors.text)
        } },
        compact = compact,
        opensPanel = opensPanel
    )
}

/**
 * Shared row for every menu in this file. The target id comes from targetLabel, which can differ
 * from the visible label. The ".before" and ".after" mounts are composed even when the row itself
 * is hidden or replaced.
 */
@Composable
private fun BrowserMenuEntry(
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
    targetLabel: String? = label,
    leadingIcon: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
    sheet: Boolean = false,
    opensPanel: Boolean = false
) {
    val target = uiTarget("button", targetLabel, LocalExtensionContext.current)
    val assets = LocalExtensionAssets.current
    // Defaults sent for resolution. Each resolved key is read with a fallback to these values when
    // it is missing or of the wrong type.
    val desired = buildJsonObject {
        put("label", label)
        put("enabled", enabled)
        put("hidden", false)
    }
    val resolved = assets.resolveUi(target, desired)
    ExtensionMounts(target + ".before")
    // A hidden value of null or false still draws the row; only an explicit true hides it. The row
    // is also skipped when ExtensionReplacement(resolved) returns true.
    if (resolved["hidden"]?.jsonPrimitive?.booleanOrNull != true && !ExtensionReplacement(resolved)) {
        val currentLabel = resolved["label"]?.jsonPrimitive?.contentOrNull ?: label
        val currentEnabled = resolved["enabled"]?.jsonPrimitive?.booleanOrNull ?: enabled
        // The handler from uiAction serves gamepad focus, touch clicks and the non-compact item
        // alike, so all input paths behave the same.
        val handleClick = resolved.uiAction(onClick)
        if (compact) {
            val radius = 8f
            val shape = SkinShape(radius.dp)
            // Sheets on the dark default background get a slightly lighter surface
            val darkDropdown = sheet && NelkanoColors.background == Color(0xFF121119)
            val dropdownSurface = if (darkDropdown) Color(0xFF191720) else NelkanoColors.surface
            val dropdownBorder = mixSurface(NelkanoColors.surface, NelkanoColors.border, 0.73f)
            // Sheet rows are 40dp tall without outer padding, while dropdown rows are 36dp with 5
            // by 3dp padding. Clipping comes before the background so the fill follows the rounded
            // shape. The inner horizontal padding equals the corner radius.
            Row(
                Modifier.fillMaxWidth()
                    .then(if (sheet) Modifier else Modifier.padding(horizontal = 5.dp, vertical = 3.dp))
                    .height(if (sheet) 40.dp else 36.dp)
                    .clip(shape)
                    .background(dropdownSurface)
                    .border(1.dp, dropdownBorder, shape)
                    .semantics { this.selected = selected }
                    .gamepadFocus(handleClick, currentEnabled)
                    .clickable(enabled = currentEnabled, role = Role.Button, onClick = handleClick)
                    .padding(horizontal = radius.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                leadingIcon?.invoke()
                LocalizedText(
                    currentLabel,
                    Modifier.weight(1f),
                    color = if (currentEnabled) NelkanoColors.text else NelkanoColors.disabled,
                    fontSize = (if (sheet) 13 else 11).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A selected row shows a check mark, which takes precedence over the opensPanel
                // chevron.
                if (selected) LocalizedText("✓", color = NelkanoColors.primary, fontSize = 12.sp)
                else if (opensPanel) InterfaceIcon(Res.drawable.ui_chevron, label = null, modifier = Modifier.size(10.dp), tint = NelkanoColors.primary)
            }
        } else {
            // Non-compact rows ignore the sheet and opensPanel flags.
            GamepadDropdownMenuItem({ LocalizedText(currentLabel) }, handleClick, leadingIcon = leadingIcon, enabled = currentEnabled, selected = selected)
        }
    }
    ExtensionMounts(target + ".after")
}

/**
 * Builds one menu row per extension button for the slot and context. A click first calls dismiss
 * and then reports the button through onAction. The icon owner falls back to the contribution's
 * moduleId when iconOwner is null.
 */
@Composable
fun BrowserModuleFilterActions(
    slot: UiSlot,
    context: UiContext,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    dismiss: () -> Unit,
    compact: Boolean = false
) {
    // Read so the buttons are rebuilt whenever the extension set changes
    LocalExtensionRevision.current
    // No targetLabel is passed, so each row's target id is built from the contribution label.
    extensions.buttons(slot, context).forEach { button ->
        BrowserMenuEntry(
            label = button.contribution.label,
            onClick = { dismiss(); onAction(button) },
            enabled = button.contribution.enabled,
            compact = compact,
            leadingIcon = {
                ModuleIcon(
                    extensions,
                    button.contribution.iconOwner ?: button.contribution.moduleId,
                    button.contribution.icon,
                    "",
                    modifier = Modifier.size(if (compact) 13.dp else 18.dp),
                    tint = if (compact) NelkanoColors.primary else null
                )
            }
        )
    }
}
