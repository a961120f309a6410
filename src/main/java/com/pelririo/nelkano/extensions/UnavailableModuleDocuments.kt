/*
 * Implements document exchange as unavailable: available is false, and pick and export always
 * throw without reading their arguments.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.ModuleDocumentExchange

object UnavailableModuleDocuments : ModuleDocumentExchange {
    /**
     * Callers can check this flag before calling pick or export.
     */
    override val available = false

    override suspend fun pick(owner: String, name: String, mimeType: String): ByteArray {
        throw IllegalStateException("document-picker-unavailable")
    }

    override suspend fun export(
        owner: String,
        name: String,
        mimeType: String,
        bytes: ByteArray,
    ): Boolean {
        throw IllegalStateException("document-picker-unavailable")
    }
}
