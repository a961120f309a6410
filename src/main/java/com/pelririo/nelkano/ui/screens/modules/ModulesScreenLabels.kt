/*
 * Holds fixed Spanish label and title composables for the modules screen dialogs and buttons, each
 * wrapped in `LocalizedText`. Because they are properties of an object, every lambda is created
 * once and the same instance is passed on each recomposition.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.pelririo.nelkano.ui.components.LocalizedText

/**
 * Shared composable lambdas used by the modules screen dialogs and buttons.
 */
object ModulesScreenLabels {
  /**
   * The `RowScope` receiver matches the content slot of Material3 buttons, so it can be passed
   * straight in.
   */
  internal val disableAndContinueLabel: @Composable RowScope.() -> Unit = { LocalizedText(text = "Desactivar y continuar") }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { LocalizedText(text = "Cancelar") }

  internal val updateModuleTitle: @Composable () -> Unit = { LocalizedText(text = "Actualizar módulo") }

  /**
   * The error colour is read from `MaterialTheme` when the lambda composes, so it follows
   * whichever theme is active.
   */
  internal val uninstallConfirmLabel: @Composable RowScope.() -> Unit = { LocalizedText(text = "Desinstalar", color = MaterialTheme.colorScheme.error) }

  internal val uninstallCancelLabel: @Composable RowScope.() -> Unit = { LocalizedText(text = "Cancelar") }

  internal val uninstallTitle: @Composable () -> Unit = { LocalizedText(text = "Desinstalar módulo") }

  internal val uninstallText: @Composable () -> Unit = { LocalizedText(text = "Se desinstalará el módulo. Sus datos se conservarán.") }
}
