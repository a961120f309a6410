/*
 * Fixed texts of the module updates notice: a title usable anywhere and two labels that, as
 * RowScope extensions, must sit inside a Row.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun UpdatesTitle() = LocalizedText("Actualizaciones de módulos")

@Composable
internal fun RowScope.ViewUpdatesLabel() = LocalizedText("Ver actualizaciones")

@Composable
internal fun RowScope.LaterLabel() = LocalizedText("Más tarde")
