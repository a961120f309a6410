/*
 * Describes one legal document by its id, with a title and a path for each of its Es and En
 * variants.
 */
package com.pelririo.nelkano.ui.components

data class LegalDocument(
    val id: String,
    val titleEs: String,
    val titleEn: String,
    val pathEs: String,
    val pathEn: String
)
