package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the legal catalog for the product on a background dispatcher. */
@Composable
internal fun produceCatalog(
    reader: LegalTextReader,
    product: String
): State<LegalCatalogLoad?> = produceState<LegalCatalogLoad?>(null) {
    // Resets to null first so callers see loading again while reading.
    value = null
    // Keeps the read and parse off the main thread.
    value = withContext(Dispatchers.Default) {
        loadCatalog(reader, product)
    }
}
