/*
 * Suspends while the given extension UI closes its page, the same call the back path makes.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.sdk.ExtensionUi

internal suspend fun closeUiForForeground(ui: ExtensionUi) {
    ui.closeUiPage()
}
