/*
 * Provides no-op composables for module controller slots that must be filled but should draw
 * nothing.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelririo.nelkano.domain.SurfaceReference

internal val moduleControllerEmptyContent: @Composable () -> Unit = {}

/**
 * Ignores both the surface reference and the modifier, so no layout or drawing happens.
 */
internal val moduleControllerEmptySurface: @Composable (SurfaceReference, Modifier) -> Unit = {  _: SurfaceReference, _: Modifier ->
}
