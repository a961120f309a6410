/*
 * A no-argument function object that cancels the library owner's import when invoked.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.LibraryOwner

internal class CancelImportAction(private val owner: LibraryOwner) : () -> Unit {

    override fun invoke() {
        owner.cancelImport()
    }
}
