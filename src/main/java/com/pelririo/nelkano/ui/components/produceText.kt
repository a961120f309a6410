/*
 * Holds the pages for the current path as state, reloading on Dispatchers.Default whenever path
 * changes.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun produceText(
    path: String?,
    reader: LegalTextReader
): State<LegalTextLoad?> = produceState<LegalTextLoad?>(null, path) {
    // Resets first, so a new or null path never shows stale pages.
    value = null
    if (path != null) value = withContext(Dispatchers.Default) {
        loadText(path, reader)
    }
}
