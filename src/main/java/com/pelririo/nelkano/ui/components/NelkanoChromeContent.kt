/*
 * Returns Unit and emits no UI, so calling it adds nothing to the composition.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable

@Composable
internal fun NelkanoChromeEmptyContent() = Unit
