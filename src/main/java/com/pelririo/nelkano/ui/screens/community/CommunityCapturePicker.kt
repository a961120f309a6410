/*
 * A modal lets the user pick a gallery capture to attach. It loads every image for the given
 * games, sorts them newest first, can narrow them to one game, and shows six per page in rows of
 * two. Loading runs in produceState keyed on the gallery, the game ids and a retry counter, so
 * pressing retry restarts it. Each card loads its own thumbnail the same way. Choosing a card
 * passes the capture and its loaded thumbnail to onCapture, and the card's button stays disabled
 * until that thumbnail exists.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.BrowserEmptyState
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.GameCardTitle
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.screens.saves.GalleryGameFilter
import com.pelririo.nelkano.ui.theme.NelkanoColors
import java.util.concurrent.CancellationException
import kotlin.time.Clock

/**
 * Page size. With two cards per row, a full page is three rows.
 */
private const val capturesPerPage = 6

/** Selector modal de capturas, paginado y filtrable por juego. */
@Composable
fun CommunityCapturePicker(
  gallery: GalleryOwner,
  games: List<GameDescriptor>,
  title: String,
  attachLabel: String,
  onClose: () -> Unit,
  onCapture: (GalleryImage, VideoScreen) -> Unit,
) {
  // The ids are both the argument to the gallery load and one of its keys, so a different games
  // list starts a new load.
  val gameIds = remember(games) { games.map(GameDescriptor::id) }
  // This maps ids to titles for the cards. If an id repeats, associate keeps its last title.
  val gameTitles = remember(games) { games.associate { it.id to it.title } }
  // This counter only serves as a load key. Incrementing it reruns the load.
  var retryCount by remember { mutableIntStateOf(0) }
  // This holds a game id's value. An empty string means all games.
  var filter by remember { mutableStateOf("") }
  var page by remember { mutableIntStateOf(0) }
  // Null means loading, success holds the sorted list, and failure holds the error.
  val captures by produceState<Result<List<GalleryImage>>?>(null, gallery, gameIds, retryCount) {
    // The value is reset at the start of each run so that a retry shows the spinner again, not the
    // old error.
    value = null
    value =
      try {
        Result.success(
          gallery.images(gameIds).sortedByDescending(GalleryImage::createdAt)
        )
      } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that a load dropped by a key change ends there and is not
        // recorded as a failure.
        throw cancelled
      } catch (failure: Exception) {
        Result.failure(failure)
      }
  }
  // While loading or after a failure this is empty. The branches below test captures first, so the
  // "no captures" state is never shown in those cases.
  val images = captures?.getOrNull() ?: emptyList()
  val filtered =
    remember(filter, images) {
      // This compares the raw id value with the filter string.
      if (filter.isEmpty()) images else images.filter { it.gameId.value == filter }
    }
  val gamesWithCaptures =
    remember(games, images) {
      // Only games that have at least one capture appear in the filter, in the order of games.
      val ids = images.map(GalleryImage::gameId).toSet()
      games.filter { it.id in ids }
    }
  // For example, 13 captures give 12 / 6 = 2, so pages 0 to 2. Zero captures give -1 / 6 = 0,
  // because integer division truncates toward zero.
  val lastPage = ((filtered.size - 1) / capturesPerPage).coerceAtLeast(0)
  // A stale page, such as one left over after a reload shrinks the list, is clamped here on every
  // recomposition. The stored page itself is not rewritten.
  val currentPage = page.coerceIn(0, lastPage)
  val pageStart = currentPage * capturesPerPage
  // For example, on page 2 of 13 captures, pageStart is 12 and one capture remains.
  val pageCaptures = filtered.drop(pageStart).take(capturesPerPage)
  val scroll = rememberScrollState()
  // The list scrolls back to the top whenever the visible page or the filter changes.
  LaunchedEffect(currentPage, filter) { scroll.scrollTo(0) }
  // A pager footer is passed only when there is more than one page. Otherwise footer is null.
  CommunityModal(
    title = title,
    close = onClose,
    scroll = scroll,
    footer =
      if (lastPage > 0) {
        {
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            CommunityAction(
              "Anterior",
              onClick = { page = currentPage - 1 },
              enabled = currentPage > 0,
            )
            // With 13 captures on the last page, this reads "13–13 de 13".
            CommunitySubtitle(
              "${pageStart + 1}–${pageStart + pageCaptures.size} de ${filtered.size}"
            )
            CommunityAction(
              "Siguiente",
              onClick = { page = currentPage + 1 },
              enabled = currentPage < lastPage,
            )
          }
        }
      } else null,
  ) {
    when {
      captures == null ->
        Box(Modifier.fillMaxWidth().heightIn(min = 98.dp), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(Modifier.size(28.dp), color = NelkanoColors.primary)
        }
      // Retry bumps the counter, which restarts the load with the spinner shown.
      captures?.isFailure == true ->
        BrowserEmptyState(
          Res.drawable.ui_artwork,
          "No se pudo abrir la galería",
          "",
          modifier = Modifier.fillMaxWidth(),
          actionLabel = "Reintentar",
          action = { retryCount += 1 },
        )
      // This branch is reached only after a successful load that returned no images.
      images.isEmpty() ->
        BrowserEmptyState(
          Res.drawable.ui_artwork,
          "Todavía no hay capturas",
          "",
          modifier = Modifier.fillMaxWidth(),
        )
      else -> {
        // Picking a game resets the page to 0, so the new list opens at its start.
        GalleryGameFilter(
          gamesWithCaptures,
          filter,
          true,
          onSelect = {
            filter = it
            page = 0
          },
        )
        // This can happen when the filter names a game that has no captures after a reload. Here
        // pageCaptures is also empty, so no rows follow.
        if (filtered.isEmpty())
          BrowserEmptyState(
            Res.drawable.ui_artwork,
            "Este juego no tiene capturas",
            "",
            modifier = Modifier.fillMaxWidth(),
            actionLabel = "Todos los juegos",
            action = {
              filter = ""
              page = 0
            },
          )
        // Each row holds at most two cards.
        pageCaptures.chunked(2).forEach { row ->
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            for (capture in row) {
              // Keying by capture keeps each card's thumbnail state tied to its capture when the
              // page or filter changes.
              key(capture.key) {
                // A capture whose game is not in games gets an empty title.
                val captureGameTitle = gameTitles[capture.gameId].orEmpty()
                CaptureCard(
                  gallery = gallery,
                  capture = capture,
                  title = captureGameTitle,
                  attachLabel = attachLabel,
                  modifier = Modifier.weight(1f),
                  onSelect = { onCapture(capture, it) },
                )
              }
            }
            // A lone card in a row is given an equal-weight spacer so it stays half width.
            if (row.size == 1) Spacer(Modifier.weight(1f))
          }
        }
      }
    }
  }
}

/** Tarjeta de captura: imagen 4:3 completa (no recortada), juego y fecha debajo
 *  y la acción a todo el ancho. */
@Composable
private fun CaptureCard(
  gallery: GalleryOwner,
  capture: GalleryImage,
  title: String,
  attachLabel: String,
  modifier: Modifier,
  onSelect: (VideoScreen) -> Unit,
) {
  // The value stays null while loading and on any non-cancellation failure. Both cases show the
  // placeholder icon.
  val thumbnail by produceState<VideoScreen?>(null, gallery, capture) {
    value =
      try {
        gallery.thumbnail(capture)
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (_: Exception) {
        null
      }
  }
  // This gives whole days elapsed, with future timestamps clamped to 0. For example, 36 hours is
  // 129,600,000 / 86,400,000 = 1, which shows "Ayer". It is remembered on createdAt, so it is not
  // recomputed while the card stays composed.
  val daysAgo =
    remember(capture.createdAt) {
      ((Clock.System.now().toEpochMilliseconds() - capture.createdAt).coerceAtLeast(0L)) /
        (24 * 60 * 60 * 1_000L)
    }
  val dateLabel =
    when (daysAgo) {
      0L -> "Hoy"
      1L -> "Ayer"
      else -> "Hace $daysAgo días"
    }
  Column(
    modifier = modifier.communityCard(11.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    val imageModifier =
      Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(NelkanoColors.background)
    // The delegated value is copied to a local so the null check below can smart-cast it.
    val picture = thumbnail
    if (picture != null) {
      GameArtwork(
        0,
        modifier = imageModifier,
        artwork = picture,
        contentScale = ContentScale.Fit,
      )
    } else {
      Box(imageModifier, contentAlignment = Alignment.Center) {
        InterfaceIcon(
          Res.drawable.ui_artwork,
          null,
          Modifier.size(24.dp),
          tint = NelkanoColors.muted,
        )
      }
    }
    // Título, fecha y acción bajo la imagen.
    Column(
      modifier =
        Modifier.padding(
          start = 6.dp,
          end = 6.dp,
          bottom = 5.dp,
        ),
      verticalArrangement = Arrangement.spacedBy(3.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      GameCardTitle(title)
      CommunitySubtitle(dateLabel)
      // The click handler checks again for null because the lambda takes picture from this
      // composition.
      CommunityAction(
        attachLabel,
        onClick = { if (picture != null) onSelect(picture) },
        modifier = Modifier.fillMaxWidth(),
        enabled = picture != null,
      )
    }
  }
}
