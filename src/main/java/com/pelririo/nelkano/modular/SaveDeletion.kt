/*
 * Deletes every listed save id through the save library in one call.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SaveLibraryOwner

internal suspend fun MainActivity.deleteSaves(savedGames: SaveLibraryOwner, ids: List<String>) =
    savedGames.delete(ids)
