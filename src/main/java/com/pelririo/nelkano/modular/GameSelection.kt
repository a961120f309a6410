/*
 * Selects a game in the registry by its id alone, with an optional core id that may be null.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.domain.GameDescriptor

internal suspend fun MainActivity.selectGame(registry: CoreRegistry, game: GameDescriptor, coreId: String?) =
    registry.selectGame(game.id, coreId)
