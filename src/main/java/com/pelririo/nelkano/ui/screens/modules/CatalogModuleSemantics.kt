/*
 * Sets the accessibility semantics for one module card, with a content description that joins
 * openModuleLabel and the module name with a space.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

import com.pelririo.nelkano.application.CatalogModule

internal class CatalogModuleSemantics(
    private val openModuleLabel: String,
    private val module: CatalogModule,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = openModuleLabel + " " + module.name
        // The test tag puts a prefix before the module id, so the id abc gives
        // "module-catalog-card:abc".
        receiver.testTag = "module-catalog-card:" + module.id
    }
}
