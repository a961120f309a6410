package com.pelririo.nelkano.ui

import com.pelririo.nelkano.ui.components.ApplicationForegroundActions

/**
 * Callable object that starts a game import through the foreground actions.
 */
private class ImportGamesAction(
    private val actions: ApplicationForegroundActions
) : () -> Unit {
    override fun invoke() {
        actions.importGames()
    }
}
