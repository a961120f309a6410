/*
 * Tells the extension owner that a library import happened, but only when the current import
 * revision is above zero; zero or negative skips the call.
 */
package com.pelririo.nelkano.modular

import androidx.compose.runtime.State

import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

internal class LibraryImportTask(
    private val extensions: AndroidExtensionOwner,
    private val state: State<LibraryState>,
) {

    suspend fun run() {
        if (state.value.importRevision > 0L) {
            extensions.libraryImported()
        }
    }
}
