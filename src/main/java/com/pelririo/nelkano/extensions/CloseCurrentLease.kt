/*
 * Under the gate lock, ends any current lease as inactive, with a closing message.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.sync.withLock

internal suspend fun LocalLinkOperations.closeCurrentLease(): Unit = gate.withLock {
    val lease = current ?: return
    finishLocked(lease, "La conexión se ha cerrado.", active = false)
}
