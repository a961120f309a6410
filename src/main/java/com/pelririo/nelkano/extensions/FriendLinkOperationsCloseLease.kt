/*
 * Under the gate lock, finishes any current lease with a closing message and no progress.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.sync.withLock

private suspend fun FriendLinkOperations.closeLease() = gate.withLock {
    val active = current ?: return@withLock
    finish(active, "La conexión se ha cerrado.", false)
}
