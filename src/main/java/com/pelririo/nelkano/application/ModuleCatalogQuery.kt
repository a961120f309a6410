/*
 * Search text plus an optional system filter that defaults to null.
 */
package com.pelririo.nelkano.application

data class ModuleCatalogQuery(
    val search: String = "",
    val system: String? = null,
)
