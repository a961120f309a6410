/*
 * Applies one player event given as JSON. Unless the event is session-only, it first updates the
 * owner's save data. It then forwards the event text to each running extension with
 * emulation.read, and finally refreshes views either narrowly or fully.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.PlayerEventInvalidation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class PlayerEventAction(
    private val event: JsonObject,
    private val owner: AndroidExtensionOwner
) {
    suspend fun process() {
        val sessionOnlyEvent = PlayerEventInvalidation.sessionOnly(event["type"]?.jsonPrimitive?.content)
        // Records the hooks revision so the last step can tell whether anything changed it
        // meanwhile.
        val beforeGeneration = owner.hooks.revision
        val saveUpdate = if (!sessionOnlyEvent) {
            when (event["type"]?.jsonPrimitive?.content) {
                "save-created" -> event["gameId"]?.jsonPrimitive?.content?.let { owner.saveUpdates(it) }
                else -> null
            }
        } else null
        // Without a save update the snapshots are reloaded; otherwise entries of that game are replaced.
        if (sessionOnlyEvent) Unit else if (saveUpdate == null) owner.refreshSnapshots() else {
            val gameId = event["gameId"]!!.jsonPrimitive.content
            // Keeps entries of other games and appends the update. The gameId read cannot fail
            // here, because saveUpdate is non-null only when gameId was present.
            owner.saveSnapshot = JsonArray(owner.saveSnapshot.filterNot { it.jsonObject["gameId"]?.jsonPrimitive?.content == gameId } + saveUpdate)
        }
        val channelTargets = owner.runtimes.keys.filter { id ->
            owner.packages.getValue(id).capabilities.contains("emulation.read")
        }.toSet()
        channelTargets.forEach { id ->
            try { owner.extensionEvent(id, event.toString()) } catch (error: Throwable) { owner.fail(id, error) }
        }
        // Refreshes only the notified providers, and only when the event is session-only and
        // neither the revision nor the global flag changed.
        if (sessionOnlyEvent && owner.hooks.revision == beforeGeneration && !owner.globallyChanged.get()) {
            owner.refreshViews(changedProviders = channelTargets, refreshPlayers = false)
        } else {
            owner.refreshViews()
        }
    }
}
