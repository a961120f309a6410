/*
 * Resolves a game id to a descriptor, but always returns null.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId

private class GameIdDescriptorLookup {
    suspend operator fun invoke(id: GameId): GameDescriptor? =
        null
}
