/*
 * Turns the foreground actions' importGames call into a no-argument callback for UI code.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.ui.components.ApplicationForegroundActions

private class ImportGamesAction(private val foreground: ApplicationForegroundActions) : () -> Unit {
    override fun invoke() = foreground.importGames()
}
