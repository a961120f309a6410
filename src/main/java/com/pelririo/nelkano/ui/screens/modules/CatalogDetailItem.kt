/*
 * Draws one row of the release list as a full-width button that shows the release's version and
 * size. The row is marked selected when its version equals state.selectedVersion, and a click
 * passes the version to onVersion.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.application.ModuleCatalogPhase
import com.pelririo.nelkano.application.ModuleCatalogState
import com.pelririo.nelkano.ui.components.ChromeButton

@Composable
internal fun CatalogDetailItem(
    scope: LazyItemScope,
    index: Int,
    items: List<CatalogModuleRelease>,
    state: ModuleCatalogState,
    unavailableLabel: String,
    busy: Boolean,
    onVersion: (String) -> Unit
) {
    val release = items[index]
    // Matching is plain string equality on the version.
    val selected = release.version == state.selectedVersion
    // An available release gets a label such as "1.2 · " plus the catalogSize text, and an
    // unavailable one gets unavailableLabel after the dot. The button is disabled while busy or
    // while the phase is LOADING. The click handler and the semantics block are remembered on
    // their inputs, so they are rebuilt only when those inputs change.
    ChromeButton(
        label = release.version + " · " + if (release.available) catalogSize(release.sizeBytes) else unavailableLabel,
        onClick = remember(onVersion, release) { CatalogVersionSelect(onVersion, release) },
        modifier = Modifier.fillMaxWidth()
            .semantics(mergeDescendants = false,
                properties = remember(selected, release) { CatalogVersionSemantics(selected, release) }),
        selected = selected,
        enabled = !busy && state.phase != ModuleCatalogPhase.LOADING
    )
}
