package com.pelririo.nelkano.domain

interface CoreFactory {
    /** Null when no core of this factory plays the game's system. */
    fun adapter(game: GameDescriptor): CoreAdapter? = adapter(game.systemId)
    fun adapter(game: GameDescriptor, binding: CoreBinding?): CoreAdapter? = when {
        // An external binding yields no adapter; null or non-external uses the system-id adapter.
        binding?.external == true -> null
        else -> adapter(game)
    }
    fun adapter(systemId: String): CoreAdapter?
}
