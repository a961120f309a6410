package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the service provider choices dialog.
 */
object ServiceProviderChoicesLabels {
  /**
   * Plain Text, unlike the LocalizedText labels on the modules screen.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text = "Cerrar") }

  /**
   * No receiver, so it fits a plain slot such as a dialog title.
   */
  internal val moduleFunctionsTitle: @Composable () -> Unit = { Text(text = "Funciones de los módulos") }
}
