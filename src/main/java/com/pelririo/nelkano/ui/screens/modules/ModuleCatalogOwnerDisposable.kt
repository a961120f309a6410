/*
 * Adapts a ModuleCatalogOwner to a Compose DisposableEffect result, closing the owner when the
 * effect is disposed.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.runtime.DisposableEffectResult

import com.pelririo.nelkano.application.ModuleCatalogOwner

class ModuleCatalogOwnerDisposable(
  private val owner: ModuleCatalogOwner,
) : DisposableEffectResult {
  override fun dispose(): Unit {
    owner.close()
  }
}
