/*
 * Opens a CoreSession for a game from a described core; fresh-game support defaults to false.
 */
package com.pelririo.nelkano.domain

interface CoreAdapter {
    val descriptor: CoreDescriptor
    /**
     * With no binding on the descriptor, yields CoreBinding(descriptor.id): release code 0, empty
     * compatibility ids, external false.
     */
    val binding: CoreBinding get() = descriptor.binding ?: CoreBinding(descriptor.id)
    val supportsFreshGame: Boolean get() = false
    suspend fun open(game: GameDescriptor): CoreSession
}
