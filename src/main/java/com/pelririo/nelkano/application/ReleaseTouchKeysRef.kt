/*
 * Passes a touch-control context to the owner's releaseTouchKeys.
 */
package com.pelririo.nelkano.application

private class ReleaseTouchKeysRef(private val owner: SessionOwner) {
    suspend operator fun invoke(context: TouchControlContext) =
        owner.releaseTouchKeys(context)
}
