/*
 * Keeps library toolbar buttons from disappearing while active modules are still loading. Each
 * call snapshots the library-slot buttons of the loaded modules. For active modules that are not
 * yet loaded, the buttons from their last snapshot are shown disabled, and their former enabled
 * flag is kept in pendingVisualEnabled. Selection actions are recorded only when every active
 * module is loaded, and are replayed the same way otherwise. All state is guarded by the instance
 * lock.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot

class LibraryToolbarPresentation {
    private data class Snapshot(val context: UiContext, val buttons: List<ExtensionButton>)

    private val slots = setOf(UiSlot.LIBRARY_ACTION, UiSlot.LIBRARY_HEADER_ACTION)
    private val snapshots = mutableMapOf<String, Snapshot>()
    private var selectionPanel: Snapshot? = null

    @Synchronized
    fun clear() {
        snapshots.clear()
        selectionPanel = null
    }

    @Synchronized
    fun buttons(
        context: UiContext,
        current: List<ExtensionButton>,
        loaded: Set<String>,
        active: Set<String>,
    ): List<ExtensionButton> {
        if (context.surface != "library") return current
        // Forgets the snapshots of modules that are no longer active.
        snapshots.keys.retainAll(active)
        loaded.forEach { id ->
            snapshots[id] = Snapshot(
                context,
                current.filter { it.contribution.moduleId.value == id && it.contribution.slot in slots },
            )
        }
        val pending = (active - loaded).flatMap { snapshots[it]?.pendingButtons(context, active).orEmpty() }
        // With no selection, selection actions are dropped rather than shown.
        if (context.selection.isEmpty()) return current.filterNot(::isSelectionAction) + pending
        if (loaded.containsAll(active)) {
            selectionPanel = Snapshot(context, current.filter(::isSelectionAction))
            // Pending is empty here, since every active module is loaded.
            return current + pending
        }
        // Example: active {a, b}, loaded {a}: b's buttons and the saved selection actions both
        // appear disabled.
        val retained = selectionPanel?.pendingButtons(context, active).orEmpty()
        return current.filterNot(::isSelectionAction) + pending + retained
    }

    private fun isSelectionAction(button: ExtensionButton): Boolean =
        button.contribution.slot == UiSlot.LIBRARY_SELECTION_ACTION

    // A snapshot is only reused when it was taken for the same context, apart from the selection.
    private fun Snapshot.pendingButtons(context: UiContext, active: Set<String>): List<ExtensionButton> =
        if (this.context.copy(selection = context.selection) != context) emptyList()
        else buttons
            .filter { it.contribution.moduleId.value in active && it.contribution.visibility.matches(context) }
            .map {
                it.copy(
                    contribution = it.contribution.copy(enabled = false),
                    context = context,
                    pendingVisualEnabled = it.contribution.enabled,
                )
            }
}
