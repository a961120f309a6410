package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable

/**
 * Holds a composable lambda as a value.
 */
internal class PreviewModal(
    val render: @Composable () -> Unit,
)
