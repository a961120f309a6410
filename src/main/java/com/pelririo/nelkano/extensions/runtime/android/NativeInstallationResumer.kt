/*
 * Resumes the owner's pending native item, if any, re-approving it when a stored review says it
 * was approved.
 */
package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeInstallationResumer(
    private val owner: AndroidExtensionOwner
) {
    suspend fun resume() {
        val pendingNative = owner.pending ?: return
        // The stored review is checked on the IO dispatcher, off the caller's thread.
        val previouslyApproved = withContext(Dispatchers.IO) {
            owner.approvedNativeReview(pendingNative)
        }
        // Passes enable = false.
        if (previouslyApproved) owner.approveLocked(pendingNative, enable = false)
    }
}
