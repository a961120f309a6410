/*
 * Turns a WebRTC set-description callback into a coroutine result. Success completes the deferred,
 * and failure completes it with an IllegalStateException carrying the message.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.webrtc.SimpleSdpObserver

import kotlinx.coroutines.CompletableDeferred

internal class CompletingSdpObserver(private val done: CompletableDeferred<Unit>) : SimpleSdpObserver() {
    override fun onSetSuccess() { done.complete(Unit) }
    override fun onSetFailure(message: String) { done.completeExceptionally(IllegalStateException(message)) }
}
