/*
 * Runs the suspending refresh first, and closes the panel afterwards only when closesPanel is
 * true.
 */
package com.pelririo.nelkano.extensions

suspend fun completeModuleAction(
    closesPanel: Boolean,
    refresh: suspend () -> Unit,
    close: () -> Unit,
) {
    refresh()
    if (closesPanel) close()
}
