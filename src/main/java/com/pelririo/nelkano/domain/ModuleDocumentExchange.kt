/*
 * Contract for exporting bytes to documents and picking documents for a named owner, with an
 * availability flag and a per-owner cancel that does nothing by default.
 */
package com.pelririo.nelkano.domain

interface ModuleDocumentExchange {
    val available: Boolean
    suspend fun export(owner: String, name: String, mimeType: String, bytes: ByteArray): Boolean
    /**
     * The resource export, resource import and game pick calls throw IllegalStateException unless
     * an implementation overrides them.
     */
    suspend fun exportResource(owner: String, name: String, mimeType: String, resource: ResourceRef): Boolean =
        throw IllegalStateException("document-file-export-unavailable")
    suspend fun pick(owner: String, name: String, mimeType: String): ByteArray?
    suspend fun pickResource(owner: String, name: String, mimeType: String, maxBytes: Long): ResourceRef? =
        throw IllegalStateException("document-resource-import-unavailable")
    suspend fun pickGame(owner: String, name: String): ResourceRef? =
        throw IllegalStateException("document-game-import-unavailable")
    fun cancel(owner: String) = Unit
}
