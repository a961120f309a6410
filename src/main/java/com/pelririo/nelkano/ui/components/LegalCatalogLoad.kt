/*
 * Wraps an optional catalog, where a null value means no catalog is held.
 */
package com.pelririo.nelkano.ui.components

internal data class LegalCatalogLoad(
    val catalog: LegalCatalog?
)
