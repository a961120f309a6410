/*
 * Holds one Uri and, when invoked, suspends until AndroidExtensionOwner.stage has finished with
 * it.
 */
package com.pelririo.nelkano.modular

import android.net.Uri

import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal class ModulePickerJob(
    private val extensions: AndroidExtensionOwner,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        extensions.stage(uri)
    }
}
