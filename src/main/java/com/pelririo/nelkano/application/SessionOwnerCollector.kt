/*
 * Applies GameCube pad requests to the owner's active session while holding the owner's mutex.
 * Requests that do not match the current session are dropped. Pads become neutral when the session
 * is paused or lacks save modules.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class SessionOwnerCollector(private val owner: SessionOwner) :
    FlowCollector<SessionOwner.GameCubePadRequest> {
    override suspend fun emit(value: SessionOwner.GameCubePadRequest) {
        owner.mutex.withLock {
            val active = owner.mutable.value as? SessionState.Active ?: return
            // Requests for another session, another keyboard epoch or a session without pad
            // support are ignored.
            if (active.session != value.reference ||
                active.keyboardEpoch != value.epoch ||
                !active.supportsGameCubePads
            ) {
                return
            }
            // A missing save module makes the pads neutral rather than dropping the request.
            val savesAvailable = try {
                owner.moduleSavePolicy.ensureAvailable(active.game.id)
                true
            } catch (e: MissingSaveModules) {
                false
            }
            // Paused sessions and sessions without save modules only get neutral pad input.
            val pads = if (!active.paused && savesAvailable) {
                value.pads
            } else {
                value.pads.map { it.neutral() }
            }
            owner.performLocked { session -> session.gameCubePads(pads) }
        }
    }
}
