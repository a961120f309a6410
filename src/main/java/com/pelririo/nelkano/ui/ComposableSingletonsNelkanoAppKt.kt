/*
 * Holds fixed composable lambdas as single shared values, so each call site reuses one instance
 * instead of building a new lambda each time. Most of them render a short label, and the RowScope
 * ones fit content slots that lay their children out in a row.
 */
package com.pelririo.nelkano.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.ui.components.LocalizedText

internal object `ComposableSingletons$NelkanoAppKt` {
  /**
   * Ignores both the surface reference and the modifier, so it draws nothing.
   */
  internal val `lambda$-504266600`: @Composable (SurfaceReference, Modifier) -> Unit =
    { _, _ -> }

  /**
   * Empty content that draws nothing.
   */
  internal val `lambda$-1952242778`: @Composable () -> Unit = {}

  internal val `lambda$-470842598`: @Composable RowScope.() -> Unit = {
    LocalizedText("\u2039 Ajustes")
  }

  /**
   * Uses plain Text, so this label skips the LocalizedText path that its siblings take.
   */
  internal val `lambda$-100741156`: @Composable RowScope.() -> Unit = {
    Text("Módulos")
  }

  internal val `lambda$66154635`: @Composable RowScope.() -> Unit = {
    LocalizedText("Aceptar")
  }

  internal val `lambda$-1955879343`: @Composable () -> Unit = {
    LocalizedText("Módulos")
  }

  internal val `lambda$-188685704`: @Composable () -> Unit = {
    LocalizedText("Módulos")
  }

  internal val `lambda$-984991371`: @Composable RowScope.() -> Unit = {
    LocalizedText("Permitir")
  }

  internal val `lambda$-801078474`: @Composable RowScope.() -> Unit = {
    LocalizedText("Cancelar")
  }

  internal val `lambda$-1062578065`: @Composable () -> Unit = {
    LocalizedText("Conectar a un servidor")
  }

  internal val `lambda$40091648`: @Composable RowScope.() -> Unit = {
    LocalizedText("Aceptar")
  }

  internal val `lambda$189688826`: @Composable () -> Unit = {
    LocalizedText("Importación")
  }
}
