/*
 * Suspends until the given deferred completes, rethrowing any exceptional completion.
 */
package com.pelririo.nelkano.platform.android

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitDescriptionDone(done: CompletableDeferred<Unit>) = done.await()
