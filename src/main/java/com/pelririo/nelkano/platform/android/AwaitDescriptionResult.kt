/*
 * Suspends until the deferred holds a session description and returns it, or rethrows its
 * exceptional completion.
 */
package com.pelririo.nelkano.platform.android

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.SessionDescription

private suspend fun awaitDescriptionResult(
    result: CompletableDeferred<SessionDescription>,
): SessionDescription = result.await()
