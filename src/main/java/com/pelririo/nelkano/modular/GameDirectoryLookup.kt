/*
 * Binds game resources to an invoke operator, so a directory lookup can be passed around as a
 * suspending function.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.platform.android.AndroidGameResources

/**
 * Suspending lookup of a game's directory by its id.
 */
private class GameDirectoryLookup(private val resources: AndroidGameResources) {
    suspend operator fun invoke(id: GameId) = resources.directory(id)
}
