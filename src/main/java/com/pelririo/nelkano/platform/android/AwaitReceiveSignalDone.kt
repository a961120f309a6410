/*
 * Suspends until the receive-signal deferred completes; an exceptional completion is rethrown to
 * the caller.
 */
package com.pelririo.nelkano.platform.android

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitReceiveSignalDone(done: CompletableDeferred<Unit>) = done.await()
