/*
 * Holds the legal notices and legal documents together as one immutable value.
 */
package com.pelririo.nelkano.ui.components

data class LegalCatalog(
    val notices: List<LegalNotice>,
    val documents: List<LegalDocument>
)
