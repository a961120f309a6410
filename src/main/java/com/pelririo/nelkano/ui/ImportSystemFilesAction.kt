/*
 * Turns the foreground actions' importSystemFiles call into a no-argument callback for UI code.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.ui.components.ApplicationForegroundActions

private class ImportSystemFilesAction(private val foreground: ApplicationForegroundActions) : () -> Unit {
    override fun invoke() = foreground.importSystemFiles()
}
