/*
 * Serializes work per lock instance while letting nested calls from the same coroutine re-enter
 * without deadlocking. Each acquisition stores a Lease for this lock in a Leases context element,
 * a map keyed by lock, and runs the action in that context so nested withLock calls find it.
 */
package com.pelririo.nelkano.extensions

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

internal class ExtensionOwnerLock {
    private val mutex = Mutex()

    suspend fun <T> withLock(action: suspend () -> T): T {
        // Leases held for other locks are copied into the new map, so one context can carry
        // several locks at once.
        val leases = coroutineContext[Leases.Key]?.values ?: emptyMap()
        val current = leases[this]
        // Re-entrant: a coroutine already holding an active lease runs the action directly.
        if (current?.active == true) return action()
        mutex.lock()
        val lease = Lease()
        return try {
            withContext(Leases(leases + (this to lease))) {
                action()
            }
        } finally {
            // Clearing the flag before unlocking means coroutines that inherited this context but
            // outlive the block no longer count as holders and must take the mutex.
            lease.active = false
            mutex.unlock()
        }
    }

    private class Lease {
        @Volatile
        var active = true
    }

    private class Leases(val values: Map<ExtensionOwnerLock, Lease>) :
        AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Leases>
    }

    companion object {
        suspend fun currentLease(): CoroutineContext =
            coroutineContext[Leases.Key] ?: EmptyCoroutineContext
    }
}
