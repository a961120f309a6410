/*
 * Lets the user pick a game document and imports it for one system, checking `granted` both before
 * and after the picker. A cancelled pick returns an empty list without calling `onImported`.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.NativeGameImporter

class NativeEngineGameImport(
    private val importer: NativeGameImporter,
    private val documents: ModuleDocumentExchange,
    private val onImported: suspend () -> Unit
) {
    suspend fun import(
        owner: String,
        systemId: String,
        granted: () -> Boolean
    ): List<GameDescriptor> {
        if (!granted()) error("module-revoked")
        val title = "Importar juego para $systemId"
        val selected = documents.pickGame(owner = owner, name = title) ?: return emptyList()
        // Permission may be revoked while the picker is open, so it is checked again before
        // importing.
        if (!granted()) error("module-revoked")
        val imported = importer.importAs(selected, systemId)
        onImported()
        return imported
    }
}
