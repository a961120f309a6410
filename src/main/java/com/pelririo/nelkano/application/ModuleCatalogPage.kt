/*
 * One page of catalog items, with an optional next-page URL.
 */
package com.pelririo.nelkano.application

data class ModuleCatalogPage<T>(
    val items: List<T>,
    val nextUrl: String? = null,
)
