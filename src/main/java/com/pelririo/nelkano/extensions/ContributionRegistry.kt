/*
 * Holds the UI contributions each module publishes and serves them as buttons for a slot and
 * context. A publish validates the whole list, then replaces that module's entries under a fresh
 * revision number. `buttons` filters by slot and visibility and sorts the result. `invoke`
 * rechecks a button against the stored entry and the current context, then dispatches its action
 * through the runtime that published it.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleAction
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiContribution
import com.pelririo.nelkano.sdk.UiSlot

internal class ContributionRegistry(
    private val currentContext: () -> UiContext
) : ExtensionUi {
    private val entries = LinkedHashMap<ModuleId, List<Entry>>()
    /**
     * Raised by one on every successful publish, so each stored list has its own revision; a
     * button made at revision 3 stops working once the module republishes at revision 4, even with
     * identical contributions.
     */
    private var nextRevision = 0L

    fun publish(moduleId: ModuleId, runtime: ExtensionRuntime, contributions: List<UiContribution>) {
        // Any failed check throws before the revision or map changes, so a rejected list leaves
        // the previous one in place; an empty list passes and removes that module's buttons.
        require(moduleId.value.isNotBlank() && contributions.size <= 128)
        require(contributions.map { it.id }.distinct().size == contributions.size)
        contributions.forEach { contribution ->
            require(
                contribution.moduleId == moduleId &&
                    contribution.id.isNotBlank() &&
                    contribution.id.length <= 128 &&
                    contribution.actionId.isNotBlank() &&
                    contribution.actionId.length <= 128 &&
                    contribution.label.isNotBlank() &&
                    contribution.label.length <= 256
            )
        }
        nextRevision++
        entries[moduleId] = contributions.map { Entry(it, runtime, nextRevision) }
    }

    fun remove(moduleId: ModuleId) {
        entries.remove(moduleId)
    }

    override fun buttons(slot: UiSlot, context: UiContext): List<ExtensionButton> =
        entries.values
            .flatten()
            .filter { it.contribution.slot == slot && it.contribution.visibility.matches(context) }
            .sortedWith(compareBy({ it.contribution.order }, { it.contribution.moduleId.value }, { it.contribution.id }))
            .map { ExtensionButton(it.contribution, context, it.revision) }

    override suspend fun invoke(button: ExtensionButton): Boolean {
        val contribution = button.contribution
        val entry = entries[contribution.moduleId]?.find {
            it.contribution.id == contribution.id
        } ?: return false
        // Stale buttons, disabled contributions and changed contexts are rejected.
        if (entry.revision != button.revision || entry.contribution != contribution || !contribution.enabled ||
            button.context != currentContext() || !contribution.visibility.matches(button.context)
        ) return false
        entry.runtime.dispatch(
            ModuleAction(
                moduleId = contribution.moduleId,
                actionId = contribution.actionId,
                session = button.context.session,
                gameId = button.context.gameId,
                systemId = button.context.systemId
            )
        )
        return true
    }

    private data class Entry(
        val contribution: UiContribution,
        val runtime: ExtensionRuntime,
        val revision: Long
    )
}
