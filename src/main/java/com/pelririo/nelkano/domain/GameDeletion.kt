/*
 * Deletes a batch of games by id in one suspending call.
 */
package com.pelririo.nelkano.domain

interface GameDeletion { suspend fun delete(ids: List<GameId>) }
