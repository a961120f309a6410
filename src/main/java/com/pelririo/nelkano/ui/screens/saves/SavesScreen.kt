package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.BrowserView
import com.pelririo.nelkano.ui.BrowserViewPreferences
import com.pelririo.nelkano.ui.components.LibrarySortMode
import com.pelririo.nelkano.ui.components.orderedSaves
import kotlinx.coroutines.launch

/**
 * The Saves tab: save states of the library's games and, with a gallery, their captures. A game
 * filter narrows both; selected entries are deleted after a confirmation.
 */
@Composable
fun SavesScreen(
    saves: List<SavedGame>,
    libraryGames: List<GameDescriptor>,
    gallery: GalleryOwner?,
    onOpen: (SavedGame) -> Unit,
    extensions: ExtensionUi,
    browserViews: BrowserViewPreferences? = null,
    onDelete: suspend (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val imagesTab = remember { mutableStateOf(false) }
    val gameFilter = remember { mutableStateOf("") }
    val selecting = remember { mutableStateOf(false) }
    val selection = remember { mutableStateOf(emptyList<String>()) }
    val pendingDeletion = remember { mutableStateOf<List<String>?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val deletionError = remember { mutableStateOf<String?>(null) }
    val images = remember { mutableStateOf(emptyList<GalleryImage>()) }
    val imagesLoaded = remember { mutableStateOf(false) }
    val imageError = remember { mutableStateOf<String?>(null) }
    val previewImage = remember { mutableStateOf<GalleryImage?>(null) }
    val browser = browserViews ?: remember { BrowserViewPreferences() }
    val list = browser.isList(BrowserView.GALLERY) ?: false
    val games = libraryGames.sortedWith(GameTitleComparator())
    val gameIds = games.map { it.id }
    val gamesById = games.associateBy { it.id }
    LaunchedEffect(gallery, gameIds) { if (gallery != null) refreshImages(gameIds, images, imagesLoaded, imageError, gallery) }
    val shownSaves = orderedSaves(saves.filter { gameFilter.value.isEmpty() || it.game.id.value == gameFilter.value }, LibrarySortMode.ALPHABETICAL)
    val shownImages = images.value.filter { gameFilter.value.isEmpty() || it.gameId.value == gameFilter.value }
    Column(Modifier.fillMaxSize()) {
        if (gallery != null) TabRow(selectedTabIndex = if (imagesTab.value) 1 else 0) {
            Tab(selected = !imagesTab.value, onClick = { imagesTab.value = false; closeSelection(selecting, selection) }, text = { Text("Savestates") })
            Tab(selected = imagesTab.value, onClick = { imagesTab.value = true; closeSelection(selecting, selection) }, text = { Text("Imágenes") })
        }
        GalleryGameFilter(games = games, selected = gameFilter.value) { gameFilter.value = it }
        if (isSelecting(selecting)) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${selection.value.size} seleccionado(s)", Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onClick = { closeSelection(selecting, selection) }) { Text("Cancelar") }
            TextButton(enabled = selection.value.isNotEmpty() && !isDeleting(deleting), onClick = { setPendingDeletion(pendingDeletion, selection.value) }) { Text("Eliminar") }
        }
        deletionError.value?.let { Text(it, Modifier.padding(8.dp)) }
        val empty = if (imagesTab.value) shownImages.isEmpty() else shownSaves.isEmpty()
        if (empty) Text(
            if (imagesTab.value) imageError.value ?: if (imagesLoaded.value) "No hay capturas." else "Cargando…" else "No hay savestates.",
            Modifier.padding(16.dp),
        ) else LazyVerticalGrid(
            if (list) GridCells.Fixed(1) else GridCells.Adaptive(150.dp),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (imagesTab.value && gallery != null) itemsIndexed(shownImages, key = { _, image -> image.key }) { index, image ->
                GalleryImageTile(
                    gallery, image, gamesById[image.gameId]?.title ?: "", index, isSelecting(selecting),
                    image.key in selection.value,
                    onSelect = { if (!isDeleting(deleting)) toggleSelection(selection, image.key) },
                    onStartSelection = { if (!isDeleting(deleting)) { setSelecting(selecting, true); setSelection(selection, (currentSelection(selection) + image.key).distinct()) } },
                    onOpen = { if (!isDeleting(deleting)) setPreviewImage(previewImage, image) },
                )
            } else itemsIndexed(shownSaves, key = { _, save -> save.id }) { index, save ->
                SavedGameCard(
                    save = save, index = index, list = list, selecting = isSelecting(selecting),
                    selected = save.id in selection.value, enabled = !isDeleting(deleting), deletionEnabled = !isDeleting(deleting),
                    onOpen = { if (isSelecting(selecting)) toggleSelection(selection, save.id) else onOpen(save) },
                    onStartSelection = { setSelecting(selecting, true); setSelection(selection, (currentSelection(selection) + save.id).distinct()) },
                    onDelete = { setPendingDeletion(pendingDeletion, listOf(save.id)) },
                )
            }
        }
    }
    pendingDeletion.value?.let { ids ->
        AlertDialog(
            onDismissRequest = { if (!isDeleting(deleting)) pendingDeletion.value = null },
            title = { Text(if (imagesTab.value) "¿Eliminar ${ids.size} imagen(es)?" else "¿Eliminar ${ids.size} savestate(s)?") },
            confirmButton = {
                TextButton(enabled = !isDeleting(deleting), onClick = {
                    deleting.value = true
                    deletionError.value = null
                    scope.launch {
                        deleteSelected(
                            imagesTab.value, gallery, onDelete, ids, images, gameIds, imagesLoaded, imageError,
                            selection, selecting, deletionError, deleting, pendingDeletion,
                        )
                    }
                }) { Text("Eliminar") }
            },
            dismissButton = { TextButton(enabled = !isDeleting(deleting), onClick = { pendingDeletion.value = null }) { Text("Cancelar") } },
        )
    }
    previewImage.value?.let { image ->
        if (gallery != null) GalleryImageViewer(
            gallery, image, gamesById[image.gameId]?.title ?: "",
            onClose = { previewImage.value = null },
            onDelete = { previewImage.value = null; setPendingDeletion(pendingDeletion, listOf(image.key)) },
            onPublish = null,
        )
    }
}
