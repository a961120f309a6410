/*
 * Suspends until the earlier deferred completes, rethrowing its exception if it failed.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.CompletableDeferred

internal suspend fun openAwaitOld(old: CompletableDeferred<Unit>) { old.await() }
