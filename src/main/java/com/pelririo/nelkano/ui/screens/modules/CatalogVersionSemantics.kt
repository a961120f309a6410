/*
 * Sets the semantics for one release button: it exposes the selected flag given at construction
 * and tags the node for tests by version.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.testTag

import com.pelririo.nelkano.application.CatalogModuleRelease

internal class CatalogVersionSemantics(
    private val selected: Boolean,
    private val release: CatalogModuleRelease,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = selected
        // For version 1.2 the tag is "module-catalog-version:1.2".
        receiver.testTag = "module-catalog-version:" + release.version
    }
}
