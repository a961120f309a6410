/*
 * Adapts an attempt into a suspending block that waits for the relay to finish closing the owner's
 * side, then reports the outcome through a deferred.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class CloseFinishedLambda(
    private val attempt: FriendCableRendezvous.Attempt,
    private val finished: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            try {
                attempt.relay.awaitClosing(attempt.owner)
                finished.complete(Unit)
            } catch (e: Throwable) {
                // Every failure, cancellation included, completes the deferred rather than being
                // rethrown, so whoever awaits it sees the error.
                finished.completeExceptionally(e)
            }
        }
    }
