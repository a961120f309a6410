/*
 * Releases the gamepads held by a fixed owner through the app graph.
 */
package com.pelririo.nelkano.modular

import kotlinx.coroutines.CoroutineScope

private class GamepadRelease(
    private val graph: AppGraph,
    private val owner: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Uses the owner given at construction, so one instance always releases for that same owner.
     */
    override suspend fun invoke(scope: CoroutineScope) { graph.gamepads.release(owner) }
}
