/*
 * Lists the save descriptors held for one game, suspending while it does so.
 */
package com.pelririo.nelkano.domain

interface SaveRepository {
    suspend fun savesFor(game: GameId): List<SaveDescriptor>
}
