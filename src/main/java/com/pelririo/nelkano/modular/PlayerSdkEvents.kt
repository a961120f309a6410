/*
 * The last active state is kept inside the collecting coroutine, and each new state is compared
 * with it; the resulting events are delivered one at a time before the next state is read. Events
 * flow only while the given scope lives, and any state that is not active counts as no session.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Turns changes of the session state into the player events that modules receive: a session
 * started, closed or reset, paused or resumed, a save written to a new slot, the display changed.
 */
internal class PlayerSdkEvents(
    sessions: SessionOwner,
    scope: CoroutineScope,
    private val deliver: suspend (JsonObject) -> Unit,
) {
    init {
        scope.launch {
            var previous: SessionState.Active? = null
            sessions.state.collect { state ->
                val active = state as? SessionState.Active
                events(previous, active).forEach { event ->
                    // One failing receiver must not stop the events that follow.
                    try {
                        deliver(event)
                    } catch (error: Exception) {
                        // Cancellation is rethrown so that stopping the scope still ends
                        // collection.
                        if (error is CancellationException) throw error
                    }
                }
                // Moves forward only after every event for this state has been delivered.
                previous = active
            }
        }
    }

    private fun events(before: SessionState.Active?, after: SessionState.Active?): List<JsonObject> {
        if (before == null && after == null) return emptyList()
        // before cannot be null here, because the case where both are null has already returned.
        if (after == null) return listOf(event("session-closed", before!!))
        if (before == null) return listOf(event("session-started", after))
        if (before.session.id != after.session.id) {
            // A different session id is reported as a close followed by a start, never as a reset.
            return listOf(event("session-closed", before), event("session-started", after))
        }
        // The same session under a new generation was reset.
        if (before.session.generation != after.session.generation) return listOf(event("session-reset", after))
        // Pause, save and display changes are compared only within the same session and
        // generation.
        val result = mutableListOf<JsonObject>()
        if (before.paused != after.paused) result += event(if (after.paused) "session-paused" else "session-resumed", after)
        (after.slots - before.slots.toSet()).forEach { slot -> result += event("save-created", after, slot) }
        if (before.presentation != after.presentation) result += event("display-changed", after)
        return result
    }

    /**
     * Every event carries its type, the session id and generation, and the game id; a slot is
     * added only when one is given.
     */
    private fun event(type: String, active: SessionState.Active, slot: Int? = null) = buildJsonObject {
        put("type", type)
        put("session", buildJsonObject {
            put("id", active.session.id)
            put("generation", active.session.generation)
        })
        put("gameId", active.game.id.value)
        slot?.let { put("slot", it) }
    }
}
