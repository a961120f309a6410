/*
 * Passes the button to the extension UI's invoke and suspends until it returns.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi

internal suspend fun dispatchToUi(ui: ExtensionUi, button: ExtensionButton) {
    ui.invoke(button)
}
