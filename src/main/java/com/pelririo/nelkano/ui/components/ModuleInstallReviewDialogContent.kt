/*
 * Supplies the fixed texts of the module install review: a bold install label in the theme's error
 * color, and two warning blocks that each show a bold heading above a body paragraph.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun InstallLabel() = LocalizedText("Instalar", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)

/**
 * As a ColumnScope extension it can only be called inside a Column, which stacks the heading over
 * the paragraph.
 */
@Composable
internal fun ColumnScope.FullAccessReview() {
    LocalizedText("Código con acceso completo", fontWeight = FontWeight.Bold)
    LocalizedText(
        "Este módulo ejecuta código dentro de Nelkano y puede acceder a sus datos y a las funciones del dispositivo " +
            "permitidas a la aplicación. Desactivarlo pide al código que se detenga; no deshace sus acciones. Instálalo solo si " +
            "confías en su autor.",
    )
}

@Composable
internal fun ColumnScope.NativeCodeReview() {
    LocalizedText("Incluye código nativo", fontWeight = FontWeight.Bold)
    // The body joins string literals with plus, so LocalizedText receives it as one string.
    LocalizedText(
        "Este módulo ejecuta código nativo incluido o descargado. En Android puede utilizar un paquete auxiliar o un " +
            "proceso de Nelkano con acceso a sus datos; en Desktop utiliza los permisos de tu usuario. " +
            "Instálalo solo si confías en su autor.",
    )
}
