/*
 * Wraps the owner's checkCatalog as a one-argument function over a release and adds no checks of
 * its own.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner

/**
 * Exposes the owner's catalog check as a plain function so callers need not hold the owner itself.
 */
internal class ModuleCatalogCheck(private val owner: AndroidExtensionOwner) : (CatalogModuleRelease) -> Unit {
    override fun invoke(release: CatalogModuleRelease) = owner.checkCatalog(release)
}
