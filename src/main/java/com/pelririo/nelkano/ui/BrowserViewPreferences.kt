package com.pelririo.nelkano.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * 🎨 Cada pestaña guarda su propia vista de Miniaturas (false) o Lista (true),
 * incluyendo Biblioteca (colección) y Galería. Cada cambio se entrega a [persist].
 */
class BrowserViewPreferences(
  libraryList: Boolean? = null,
  galleryList: Boolean = false,
  private val persist: (BrowserView, Boolean) -> Unit = { _, _ -> },
) {
  // A Compose state map, so composables that read a view recompose when it changes. LIBRARY may
  // hold null until a choice is made.
  private val views = mutableStateMapOf(
    BrowserView.LIBRARY to libraryList,
    BrowserView.GALLERY to galleryList,
  )

  // Null only for LIBRARY before any choice, since GALLERY always starts with a value.
  internal fun isList(view: BrowserView): Boolean? = views[view]

  internal fun setList(view: BrowserView, list: Boolean) {
    // Persisting runs first, so if it throws, the shown view stays unchanged.
    persist(view, list)
    views[view] = list
  }
}
