/*
 * Turns WebRTC's callback-based SDP creation into a deferred result. Success completes it with the
 * created description. Failure completes it exceptionally with an IllegalStateException carrying
 * the message.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.webrtc.SimpleSdpObserver
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.SessionDescription

private class DescriptionObserver(
    private val result: CompletableDeferred<SessionDescription>,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(value: SessionDescription) {
        result.complete(value)
    }

    override fun onCreateFailure(message: String) {
        result.completeExceptionally(IllegalStateException(message))
    }
}
