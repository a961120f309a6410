/*
 * Click handler bound to one release that reports that release's version string to onVersion when
 * invoked.
 */
package com.pelririo.nelkano.ui.screens.modules

import com.pelririo.nelkano.application.CatalogModuleRelease

internal class CatalogVersionSelect(
    private val onVersion: (String) -> Unit,
    private val release: CatalogModuleRelease,
) : () -> Unit {
    override fun invoke() {
        onVersion(
            release.version
        )
    }
}
