/*
 * Polls every 50 ms until the scope is cancelled, running one tick loop under the owner's lock
 * whenever the owner is foreground.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class RuntimeTicker(
    private val owner: AndroidExtensionOwner,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(50)
            if (owner.foreground) owner.lock.withLock { RuntimeTickLoop(owner)() }
        }
    }
}
