/*
 * One third-party notice entry, built by legalCatalog with a validated asset path.
 */
package com.pelririo.nelkano.ui.components

data class LegalNotice(
    val id: String,
    val name: String,
    val version: String,
    val license: String,
    val path: String,
)
