/*
 * Suspends while asking the given extension UI to close its page.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.sdk.ExtensionUi

internal suspend fun closeUiForBack(ui: ExtensionUi) {
    ui.closeUiPage()
}
