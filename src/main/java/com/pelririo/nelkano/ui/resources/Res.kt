/*
 * Res is the root object; generated extension properties hang off its nested objects, such as
 * Res.drawable.ui_save.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.pelririo.nelkano.ui.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
object Res {
  object drawable

  object string

  object array

  object plurals

  object font

  /**
   * Prefixes the relative path, so readBytes("drawable/ui_save.xml") reads the file that
   * Res.drawable.ui_save names.
   */
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.pelririo.nelkano.ui.resources/" + path)

  fun getUri(path: String): String =
      getResourceUri("composeResources/com.pelririo.nelkano.ui.resources/" + path)
}
