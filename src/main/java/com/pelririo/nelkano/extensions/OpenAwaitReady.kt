/*
 * Suspends until the attempt's ready deferred yields its Connection, or rethrows failure.
 */
package com.pelririo.nelkano.extensions

internal suspend fun openAwaitReady(attempt: FriendCableRendezvous.Attempt): FriendCableRendezvous.Connection =
    attempt.ready.await()
