/*
 * Library access where implementers must supply games and find; metadata falls back to games,
 * rename throws, and play-time updates do nothing unless overridden.
 */
package com.pelririo.nelkano.domain

interface LibraryRepository {
    suspend fun games(): List<GameDescriptor>
    suspend fun metadata(): List<GameDescriptor> = games()
    suspend fun find(id: GameId): GameDescriptor?
    suspend fun rename(id: GameId, title: String): Unit = error("No se puede cambiar el nombre de este juego.")
    suspend fun addPlayTime(id: GameId, elapsedMillis: Long) = Unit
    suspend fun markPlayed(id: GameId, playedAt: Long) = Unit
}
