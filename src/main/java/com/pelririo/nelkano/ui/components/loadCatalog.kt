/*
 * Reads legal/catalog.json through the reader; any read or parse exception yields a null catalog.
 */
package com.pelririo.nelkano.ui.components

internal suspend fun loadCatalog(
    reader: LegalTextReader,
    product: String
): LegalCatalogLoad = LegalCatalogLoad(
    runCatching {
        legalCatalog(reader.read("legal/catalog.json"), product)
    }.getOrNull()
)
