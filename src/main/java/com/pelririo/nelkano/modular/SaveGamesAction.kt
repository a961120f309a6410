package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SaveLibraryOwner

/** Deletes the given saves; run while no session is open, so none of them is being written. */
internal fun saveGamesAction(savedGames: SaveLibraryOwner, ids: List<String>): suspend () -> Unit = {
    savedGames.delete(ids)
}
