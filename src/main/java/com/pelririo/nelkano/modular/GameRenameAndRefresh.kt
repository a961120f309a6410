/*
 * Renames a game in the library, stores what rename returns in the save library, then refreshes
 * extensions.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.LibraryOwner
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal class GameRenameAndRefresh(
  private val savedGames: SaveLibraryOwner,
  private val library: LibraryOwner,
  private val extensions: AndroidExtensionOwner
) {
  suspend operator fun invoke(game: GameId, name: String) {
    // Rename must run first because its return value is what updateGame stores, and an exception
    // from either call skips the refresh.
    savedGames.updateGame(library.rename(game, name))
    extensions.refresh()
  }
}
