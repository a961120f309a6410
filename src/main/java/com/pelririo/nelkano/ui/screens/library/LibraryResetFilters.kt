/*
 * Forwards a library filter reset to the given ExtensionUi's resetFilters, adding no logic of its
 * own.
 */
package com.pelririo.nelkano.ui.screens.library

import com.pelririo.nelkano.sdk.ExtensionUi

internal suspend fun resetLibraryFilters(extensions: ExtensionUi) {
    extensions.resetFilters()
}
