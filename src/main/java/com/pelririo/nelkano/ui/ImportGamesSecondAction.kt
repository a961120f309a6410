/*
 * Exposes foreground.importGames as another no-argument callback, behaving like a direct call to
 * that method.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.ui.components.ApplicationForegroundActions

private class ImportGamesSecondAction(private val foreground: ApplicationForegroundActions) : () -> Unit {
    override fun invoke() = foreground.importGames()
}
