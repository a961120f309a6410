/*
 * Runs the connection recheck under the owner's lock, so it never interleaves with ticks or other
 * work holding that lock.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlin.jvm.internal.Ref

internal class RuntimeConnectionGuard(
    private val owner: AndroidExtensionOwner,
    private val id: String,
    private val connectionRef: Ref.ObjectRef<RuntimeConnection?>,
) {
    suspend operator fun invoke() {
        owner.lock.withLock {
            RuntimeConnectionRecheck(owner, id, connectionRef).invoke()
        }
    }
}
