/*
 * Each invocation delegates straight to the owner's persist method.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.CoroutineScope

internal class Persister(private val owner: AndroidExtensionOwner) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.persist()
    }
}
