/*
 * Runs a save-games action for the given game ids through the session owner's closed-session call,
 * then refreshes extensions.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal class ClosedSessionRefresh(
  private val sessions: SessionOwner,
  private val extensions: AndroidExtensionOwner,
  private val savedGames: SaveLibraryOwner
) {
  suspend operator fun invoke(games: List<String>) {
    // The refresh waits for this suspend call, and if the call throws, the refresh is skipped.
    sessions.withClosedSession(saveGamesAction(savedGames, games))
    extensions.refresh()
  }
}
