/*
 * Adapts the account gateway into a suspend function that maps a player count to ICE servers, so
 * callers depend only on the function type.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.CableIceServer
import com.pelririo.nelkano.platform.android.AndroidAccountGateway

/** Supplies multiplayer ICE servers from the account gateway. */
private class CableRendezvous(
    private val gateway: AndroidAccountGateway,
) : suspend (Int) -> List<CableIceServer> {
    override suspend fun invoke(players: Int): List<CableIceServer> =
        gateway.multiplayerIce(players)
}
