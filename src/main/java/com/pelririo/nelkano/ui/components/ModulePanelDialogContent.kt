/*
 * Fixed labels for the module panel dialog; the RowScope ones can only be called inside a Row,
 * while the confirmation question needs no scope.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CopyJsonLabel() = LocalizedText("Copiar JSON")

@Composable
internal fun RowScope.PasteJsonLabel() = LocalizedText("Pegar JSON")

@Composable
internal fun ConfirmOperationQuestion() = LocalizedText("¿Confirmar esta operación?")

@Composable
internal fun RowScope.ConfirmLabel() = LocalizedText("Confirmar")

@Composable
internal fun RowScope.CancelLabel() = LocalizedText("Cancelar")
