/*
 * Suspending hook for running extension background tasks, returning a Boolean.
 */
package com.pelririo.nelkano.extensions.runtime.android

interface ExtensionTaskBackgroundHost {
    suspend fun runExtensionBackgroundTasks(): Boolean
}
