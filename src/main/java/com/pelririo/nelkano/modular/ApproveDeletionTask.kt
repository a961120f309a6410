/*
 * Forwards run to the extension owner's suspending approveDeletion, with no arguments or result.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal class ApproveDeletionTask(private val extensions: AndroidExtensionOwner) {

    suspend fun run() { extensions.approveDeletion() }
}
