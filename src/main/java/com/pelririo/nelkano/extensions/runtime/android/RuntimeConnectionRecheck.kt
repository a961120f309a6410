/*
 * Handles loss of a module's runtime connection by marking the module failed with
 * RuntimeUnavailable, then refreshing views and publishing.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.RuntimeUnavailable

import kotlin.jvm.internal.Ref

internal class RuntimeConnectionRecheck(
    private val owner: AndroidExtensionOwner,
    private val id: String,
    private val connectionRef: Ref.ObjectRef<RuntimeConnection?>,
) {
    suspend operator fun invoke() {
        // The reference must be filled before this runs; an empty one throws as an unset lateinit
        // property would.
        val connection = connectionRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property connection has not been initialized")
        // Only react if the lost connection is still the one registered for this module.
        if (owner.runtimes[id] != connection) return
        owner.fail(id, RuntimeUnavailable("El proceso del módulo terminó"))
        owner.refreshViews()
        owner.publish()
    }
}
