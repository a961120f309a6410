/*
 * Adapts a key queue into a function that releases the touch for a given context.
 */
package com.pelririo.nelkano.application

internal class TouchControlReleaser(
    private val receiver: SessionKeyQueue
) : (TouchControlContext) -> Unit {
    override fun invoke(context: TouchControlContext) {
        receiver.releaseTouch(context)
    }
}
