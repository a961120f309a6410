/*
 * Exposes the Android game library as a suspend lookup from a game id to its descriptor, returning
 * whatever find returns, including null.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.platform.android.AndroidGameLibrary

/** Local game lookup for the community feature. */
private class CommunityGameLookup(
    private val library: AndroidGameLibrary,
) : suspend (GameId) -> GameDescriptor? {
    override suspend fun invoke(
        id: GameId,
    ): GameDescriptor? = library.find(id)
}
