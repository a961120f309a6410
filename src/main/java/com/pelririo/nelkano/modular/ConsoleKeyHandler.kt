/*
 * Gives the activity a two-argument callback bound to the console's key method, passing both
 * values through unchanged.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.SharedConsoleOperations

internal fun MainActivity.consoleKeyHandler(console: SharedConsoleOperations): (Int, Boolean) -> Unit =
    console::key
