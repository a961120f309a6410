/*
 * Suspending callable that asks the extension UI to reset its filters.
 */
package com.pelririo.nelkano.ui.screens.saves

import com.pelririo.nelkano.sdk.ExtensionUi

internal class ResetFiltersAction(private val extensions: ExtensionUi) {
    suspend operator fun invoke() {
        extensions.resetFilters()
    }
}
