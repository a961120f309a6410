/*
 * Shows extension buttons for the library-selection slot as a panel of rows. The buttons are
 * queried again whenever the context, the extension revision or the modules' answer changes. An
 * effect keeps two states: the raw buttons, used on click, and display rows with destructive ones
 * last. A click resolves against the latest buttons and context, so a row from an older query only
 * fires a button that still matches.
 */
package com.pelririo.nelkano.ui.screens.library

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.components.ModuleIcon
import com.pelririo.nelkano.ui.components.SelectionActionRow
import com.pelririo.nelkano.ui.components.SelectionActionsPanel
import com.pelririo.nelkano.ui.theme.NelkanoColors

@Composable
fun LibrarySelectionActions(context: UiContext, extensions: ExtensionUi, onAction: (ExtensionButton) -> Unit, modifier: Modifier = Modifier
) {
    // These holders let the long-running effect and the remembered click lambdas read current
    // values without restarting.
    val latestContext = rememberUpdatedState(context)
    val latestRevision = rememberUpdatedState(LocalExtensionRevision.current)
    val latestOnAction = rememberUpdatedState(onAction)
    val actions = remember(extensions) { mutableStateOf(emptyList<ExtensionButton>()) }
    val rows = remember(extensions) { mutableStateOf(emptyList<SelectionRow>()) }
    LaunchedEffect(extensions) {
        // The revision is read only so that a revision change re-queries the buttons; its value is
        // otherwise discarded. The buttons are read inside the flow too, so the modules' answer for
        // a new selection, which arrives after the selection itself, re-queries them as well.
        val buttons = snapshotFlow { latestRevision.value.let { extensions.buttons(UiSlot.LIBRARY_SELECTION_ACTION, latestContext.value) } }
        buttons.collect { currentActions ->
            actions.value = currentActions
            // An empty answer leaves the previous rows in place, so the panel keeps showing them,
            // but their clicks find no button in actions and do nothing.
            if (currentActions.isNotEmpty()) rows.value = currentActions.map { action ->
                val contribution = action.contribution
                SelectionRow(contribution.moduleId, contribution.id, contribution.label, contribution.iconOwner ?: contribution.moduleId, contribution.icon, action.visuallyEnabled)
            }.sortedBy { it.destructive }
        }
    }; if (rows.value.isEmpty()) return
    // The click does nothing unless a current button matches the row, carries the latest context
    // and is enabled; visuallyEnabled only sets how the row looks.
    SelectionActionsPanel(modifier) { rows.value.forEach { row -> key(row.module, row.id) { val invoke: () -> Unit = remember(row) { { actions.value.firstOrNull { row.matches(it) && it.context == latestContext.value && it.contribution.enabled }?.let(latestOnAction.value) } }
        SelectionActionRow(row.label, row.enabled, row.destructive, invoke, icon = { tint -> ModuleIcon(extensions, row.iconOwner, row.icon, row.label, Modifier.size(15.dp), if (row.destructive) tint else NelkanoColors.primary) }) } } }
}
