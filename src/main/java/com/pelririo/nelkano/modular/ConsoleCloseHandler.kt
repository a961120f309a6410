/*
 * Gives the activity a no-argument callback bound to this console's closeController.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.SharedConsoleOperations

internal fun MainActivity.consoleCloseHandler(console: SharedConsoleOperations): () -> Unit =
    console::closeController
