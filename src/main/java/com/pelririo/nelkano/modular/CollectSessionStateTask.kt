/*
 * Feeds every value from the session owner's state flow into the player UI state's update; run
 * suspends while collecting.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.ui.screens.player.PlayerSessionUiState

internal class CollectSessionStateTask(
    private val sessions: SessionOwner,
    private val playerSession: PlayerSessionUiState,
) {

    suspend fun run() {
        sessions.state.collect { playerSession.update(it) }
    }
}
