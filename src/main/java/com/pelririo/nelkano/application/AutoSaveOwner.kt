/*
 * Saves the active session on a fixed interval while some auto-save request covers its game.
 * Session state becomes a session and game id pair only when the session is active, unpaused and
 * able to save states. That pair is then combined with the policy's request map, and each change
 * in the resulting reference restarts the timer. A successful saveAutomatically call triggers
 * onSaved.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreCapability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AutoSaveOwner(
    policy: AutoSavePolicy,
    sessions: SessionOwner,
    scope: CoroutineScope,
    intervalMillis: Long = 60_000,
    onSaved: suspend () -> Unit = {},
) {
    init {
        require(intervalMillis > 0)
        scope.launch {
            val activeSession = sessions.state
                .map { (it as? SessionState.Active)
                    ?.takeIf { active ->
                        !active.paused &&
                            CoreCapability.SAVE_STATES in active.capabilities
                    }
                    ?.let { it.session to it.game.id.value } }
                .distinctUntilChanged()
            // With requests {"a" to {"g1"}}, game "g1" yields its session, while game "g2" yields
            // null, which stops saving.
            combine(policy.changes, activeSession) { requests, active ->
                active?.first.takeIf { requests.enablesAutoSave(active?.second) }
            }
                .distinctUntilChanged()
                .collectLatest { reference ->
                    if (reference == null) return@collectLatest
                    // collectLatest cancels this loop when the reference changes, so a new session
                    // waits a full interval before its first save.
                    while (isActive) {
                        delay(intervalMillis)
                        if (sessions.saveAutomatically(reference)) onSaved()
                    }
                }
        }
    }
}

// A null entry in a request set enables auto-save for every game.
internal fun Map<String, Set<String?>>.enablesAutoSave(
    gameId: String?,
) = values.any { games ->
    null in games || gameId in games
}
