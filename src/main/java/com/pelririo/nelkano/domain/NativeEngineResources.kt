package com.pelririo.nelkano.domain

/**
 * Bindings de recursos asociados a un motor y un juego.
 */
interface NativeEngineResources {
    /**
     * Bindings are keyed by the engine id and game pair together.
     */
    suspend fun bind(engineId: String, game: GameId, resource: NativeResourceBinding)
    suspend fun bindings(engineId: String, game: GameId): List<NativeResourceBinding>
}
