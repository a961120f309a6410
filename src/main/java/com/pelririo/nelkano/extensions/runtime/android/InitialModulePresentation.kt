/*
 * Latches drawing on once the module reports ready or maximumWaitMs has passed since startedAt.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class InitialModulePresentation(
    private val startedAt: Long,
    private val maximumWaitMs: Long = 8_000L,
) {
    private var released = false

    fun shouldDraw(ready: Boolean, now: Long): Boolean {
        // Example: with startedAt 1000 and now 9000, the gap is 8000 >= 8000, so drawing is
        // released.
        released = released || ready || now - startedAt >= maximumWaitMs
        return released
    }
}
