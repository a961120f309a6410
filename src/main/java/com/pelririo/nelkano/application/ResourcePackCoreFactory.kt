/*
 * Wraps another CoreFactory so that each adapter it returns passes the game through packs.prepare
 * before opening a session. A null from the delegate stays null. Every other adapter member is
 * forwarded unchanged through Kotlin interface delegation.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameDescriptor

internal class ResourcePackCoreFactory(
    private val delegate: CoreFactory,
    internal val packs: GameResourcePacks,
) : CoreFactory {
    override fun adapter(game: GameDescriptor): CoreAdapter? = wrap(delegate.adapter(game))

    override fun adapter(game: GameDescriptor, binding: CoreBinding?): CoreAdapter? =
        wrap(delegate.adapter(game, binding))

    /**
     * This repeats wrap's decoration inline for lookups by system id, so preparation applies on
     * this path too.
     */
    override fun adapter(systemId: String): CoreAdapter? {
        val adapter = delegate.adapter(systemId) ?: return null
        return object : CoreAdapter by adapter {
            /**
             * Only open is overridden, so the inner adapter receives the prepared descriptor and
             * not the caller's original.
             */
            override suspend fun open(game: GameDescriptor): CoreSession = adapter.open(packs.prepare(game))
        }
    }

    // Prepares the game's resource packs before handing it to the wrapped adapter.
    private fun wrap(adapter: CoreAdapter?): CoreAdapter? {
        val inner = adapter ?: return null
        return object : CoreAdapter by inner {
            override suspend fun open(game: GameDescriptor): CoreSession = inner.open(packs.prepare(game))
        }
    }
}
