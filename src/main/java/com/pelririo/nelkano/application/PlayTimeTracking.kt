/*
 * Reduces session state to an unpaused game id and session pair, or null, and passes each change
 * to the owner; collectLatest cancels the previous tracking call first.
 */
package com.pelririo.nelkano.application

import kotlin.time.TimeSource
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Tracks play time for the active, unpaused session, restarting whenever that session changes. */
internal suspend fun StateFlow<SessionState>.trackPlayTime(
    clock: TimeSource,
    owner: LibraryOwner,
) {
    map { state ->
        when (state) {
            is SessionState.Active -> {
                // Pausing yields null, so tracking stops as if no session were active.
                if (state.paused) null else state.game.id to state.session
            }

            else -> null
        }
    }
        .distinctUntilChanged()
        .collectLatest { active -> owner.trackPlayTime(clock, active) }
}
