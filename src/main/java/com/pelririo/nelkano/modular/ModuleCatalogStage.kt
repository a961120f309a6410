/*
 * Wraps the owner's stageCatalog as a suspending invoke operator that takes a file and a release
 * in that order.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner
import java.io.File

/**
 * Suspending adapter that hands the file and release to the owner for catalog staging.
 */
private class ModuleCatalogStage(private val owner: AndroidExtensionOwner) {
    suspend operator fun invoke(file: File, release: CatalogModuleRelease) = owner.stageCatalog(file, release)
}
