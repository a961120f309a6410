/*
 * Suspending contract that opens a CoreSession for an engine and game.
 */
package com.pelririo.nelkano.domain

interface NativeEngineConnector {
    suspend fun open(engine: NativeEngineDescriptor, game: GameDescriptor, binding: CoreBinding): CoreSession
}
