package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the service provider choices dialog.
 */
object `ComposableSingletons$ServiceProviderChoicesKt` {
  /**
   * Plain Text, unlike the LocalizedText labels on the modules screen.
   */
  internal val `lambda$-1845025422`: @Composable RowScope.() -> Unit = { Text(text = "Cerrar") }

  /**
   * No receiver, so it fits a plain slot such as a dialog title.
   */
  internal val `lambda$-611394376`: @Composable () -> Unit = { Text(text = "Funciones de los módulos") }
}
