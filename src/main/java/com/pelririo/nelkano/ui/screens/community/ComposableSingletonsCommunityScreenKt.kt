/*
 * Shared composable fragments with fixed content: three LazyItemScope list items (a bold heading,
 * a centered spinner and an empty-state subtitle), two RowScope button labels, and plain slots for
 * titles, body text and options. Each one only passes fixed Spanish text or theme values, so none
 * of them reads outside state and each instance can be reused.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.theme.NelkanoColors

object `ComposableSingletons$CommunityScreenKt` {
  internal val `lambda$_96271106`: @Composable LazyItemScope.() -> Unit = {
    LocalizedText(
      "Publicaciones",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * The full-width Box with center alignment keeps the spinner in the middle of the list row.
   */
  internal val `lambda$1930923052`: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth(),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        color = NelkanoColors.primary,
      )
    }
  }

  /**
   * The 14 dp of vertical padding separates the empty-list message from the items around it.
   */
  internal val `lambda$1020043309`: @Composable LazyItemScope.() -> Unit = {
    CommunitySubtitle(
      "Todavía no hay publicaciones.",
      Modifier.padding(vertical = 14.dp),
    )
  }

  internal val `lambda$1280383440`: @Composable () -> Unit = {
    LocalizedText("Quitar juego destacado")
  }

  /**
   * The label takes the error color from the Material theme, so the delete action reads as
   * destructive.
   */
  internal val `lambda$_215630284`: @Composable RowScope.() -> Unit = {
    LocalizedText(
      "Eliminar",
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val `lambda$1903420691`: @Composable RowScope.() -> Unit = {
    LocalizedText("Cancelar")
  }

  internal val `lambda$345435002`: @Composable () -> Unit = {
    LocalizedText("Eliminar publicación")
  }

  /**
   * The confirmation text asks whether to delete the post together with its comments.
   */
  internal val `lambda$_1830481319`: @Composable () -> Unit = {
    LocalizedText("¿Quieres eliminar esta publicación y sus comentarios?")
  }

  internal val `lambda$1770574816`: @Composable () -> Unit = {
    LocalizedText("Sin asociar un juego")
  }
}
