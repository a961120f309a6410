/*
 * Suspends until the picker request completes, then yields its Uri or null.
 */
package com.pelririo.nelkano.platform.android

import android.net.Uri

import kotlinx.coroutines.CompletableDeferred

internal suspend fun AndroidAccountGateway.awaitPickedUri(request: CompletableDeferred<Uri?>) = request.await()
