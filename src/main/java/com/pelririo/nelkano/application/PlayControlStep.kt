/*
 * Packages one play-control step as a suspending function over Unit. It first clears the shared
 * idle flag, then runs playControl with the transport, device, playback context and the shared Ref
 * cells for epoch, rate, channels and the output retry mark.
 */
package com.pelririo.nelkano.application

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark

private class PlayControlStep(
    private val idleSource: Ref.BooleanRef,
    private val transport: SessionPcmTransport,
    private val epoch: Ref.LongRef,
    private val device: SessionPcmTransport.Device,
    private val playbackContext: CoroutineContext,
    private val rate: Ref.IntRef,
    private val channels: Ref.IntRef,
    private val retryOutputAt: Ref.ObjectRef<TimeMark>,
) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        // The flag is cleared before the call, so it already reads false while playControl
        // suspends.
        idleSource.element = false
        playControl(transport, epoch, device, playbackContext, rate, channels, retryOutputAt)
    }
}
