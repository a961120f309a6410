package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.Composable

/**
 * Each platform supplies its own reader, remembered across recompositions.
 */
@Composable
internal expect fun rememberLegalTextReader(): LegalTextReader
