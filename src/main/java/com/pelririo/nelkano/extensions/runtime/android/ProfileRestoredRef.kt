/*
 * Wraps owner.profileRestored so it can be invoked with an id.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class ProfileRestoredRef(
    private val owner: AndroidExtensionOwner
) {
    suspend operator fun invoke(id: String) = owner.profileRestored(id)
}
