/*
 * Provides the gallery screen's building blocks: a game filter dropdown, a selectable thumbnail
 * tile, a full-screen image viewer with export, and a pinch-to-zoom image view. Tiles and the
 * viewer each load their pictures from a GalleryOwner inside produceState, so loading restarts
 * when the gallery or image changes, and a failure becomes a null picture. The viewer and the
 * private exportImage helper share the saving and message states: the button sets saving to true,
 * and the helper always sets it back to false. While saving is true the viewer cannot be closed
 * and its action buttons are disabled.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.ChromeIconButton
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.GamepadDropdownMenu
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.PageHeaderIconButton
import com.pelririo.nelkano.ui.components.PreviewAwareDialog
import com.pelririo.nelkano.ui.components.ProtectedModuleUi
import com.pelririo.nelkano.ui.components.SelectionBadge
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.components.localized
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_delete
import com.pelririo.nelkano.ui.resources.ui_down
import com.pelririo.nelkano.ui.resources.ui_export
import com.pelririo.nelkano.ui.screens.player.frameImage
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

import java.util.concurrent.CancellationException

import kotlin.math.min
import kotlin.time.Clock

import kotlinx.coroutines.launch

/**
 * An empty selected string stands for "all games", and any other value is compared with
 * game.id.value. The chosen value is reported through onSelect; the filter keeps no selection of
 * its own, only whether the menu is open.
 */
@Composable
fun GalleryGameFilter(
    games: List<GameDescriptor>,
    selected: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
    showLabel: Boolean = true,
    onSelect: (String) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (showLabel) {
            LocalizedText(
                "Juego",
                color = NelkanoColors.muted,
                fontSize = 11.sp,
                letterSpacing = 0.sp
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            // If no game's id matches selected (the empty "all" value, or an id missing from
            // games), the button label falls back to the all-games text.
            ChromeButton(
                label = games.firstOrNull { it.id.value == selected }?.title ?: "Todos los juegos",
                onClick = { expanded.value = true },
                modifier = if (compact) Modifier.fillMaxWidth().height(27.dp) else Modifier.fillMaxWidth(),
                trailingIcon = Res.drawable.ui_down,
                compact = compact
            )
            GamepadDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false }
            ) {
                // Each item closes the menu before calling onSelect, so the dropdown is already
                // dismissed when the caller reacts to the new filter.
                GamepadDropdownMenuItem(text = { LocalizedText("Todos los juegos") }, selected = selected.isEmpty(), onClick = {
                    expanded.value = false
                    onSelect("")
                })
                // Items are sorted by title for display only, and the games list itself is left in
                // its original order.
                games.sortedBy(GameDescriptor::title).forEach { game ->
                    GamepadDropdownMenuItem(text = { LocalizedText(game.title) }, selected = selected == game.id.value, onClick = {
                        expanded.value = false
                        onSelect(game.id.value)
                    })
                }
            }
        }
    }
}

/**
 * The caller must set saving to true before launching this. The finally block is the only place it
 * returns to false, on success, on failure and on cancellation alike.
 */
private suspend fun GalleryOwner.exportImage(
    image: GalleryImage,
    message: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // The image is first prepared with forSharing. A null result means it cannot be prepared,
        // so export is skipped and only the failure message is set.
        val sharedImage = forSharing(image)
        message.value = if (sharedImage == null) {
            "No se pudo preparar la imagen para compartir."
        } else {
            export(image)
            "Imagen guardada en la galería."
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        message.value = "No se pudo guardar la imagen."
    } finally {
        saving.value = false
    }
}

@Composable
fun GalleryImageTile(
    gallery: GalleryOwner,
    image: GalleryImage,
    title: String,
    index: Int,
    selecting: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onStartSelection: () -> Unit,
    onOpen: () -> Unit
) {
    // The thumbnail stays null while it loads and if loading throws. It reloads whenever gallery
    // or image changes.
    val thumbnail by produceState<VideoScreen?>(initialValue = null, gallery, image) {
        value = try {
            gallery.thumbnail(image)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    val description = localized("Captura de") + " " + title
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = SkinShape(11.dp),
        color = if (selected) mixSurface(NelkanoColors.surface, NelkanoColors.primarySoft, 0.55f) else NelkanoColors.surface,
        border = BorderStroke(1.dp, if (selected) NelkanoColors.primary else NelkanoColors.border)
    ) {
        // Gamepad and touch input take the same paths. Activating or tapping toggles selection in
        // selection mode and opens the image otherwise, while the secondary button or a long press
        // starts selection.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .gamepadFocus(
                    onActivate = if (selecting) onSelect else onOpen,
                    onSecondary = onStartSelection
                )
                .semantics { contentDescription = description }
                .combinedClickable(
                    onClick = if (selecting) onSelect else onOpen,
                    onLongClick = onStartSelection
                )
        ) {
            GameArtwork(
                index = index,
                modifier = Modifier.padding(1.dp).fillMaxWidth().aspectRatio(4f / 3f).background(mixSurface(NelkanoColors.background, NelkanoColors.surfaceSoft, 0.32f)),
                artwork = thumbnail,
                contentScale = ContentScale.Fit
            )
            // The badge appears only in selection mode, so outside it a tile shows its thumbnail
            // alone.
            if (selecting) {
                SelectionBadge(
                    selected = selected,
                    onToggle = onSelect,
                    modifier = Modifier.align(Alignment.TopEnd).padding(5.dp)
                )
            }
        }
    }
}

@Composable
fun GalleryImageViewer(
    gallery: GalleryOwner,
    image: GalleryImage,
    title: String,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    onPublish: (() -> Unit)?
) {
    val scope = rememberCoroutineScope()
    // Keyed on image, so a new image resets this to true until its own load finishes.
    val loading = remember(image) { mutableStateOf(true) }
    // The finally block clears loading whether forSharing returns, returns null or throws. This
    // lets the content area tell "still loading" apart from "failed".
    val state by produceState<VideoScreen?>(null, gallery, image) {
        try {
            value = gallery.forSharing(image)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            value = null
        } finally {
            loading.value = false
        }
    }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val date = image.createdAt

    // Age is counted in whole 24-hour periods since createdAt, which is in epoch milliseconds, and
    // a future timestamp is clamped to 0. For example, 36 hours ago is 129,600,000 ms, which
    // divides by 86,400,000 to give 1, so it shows "Ayer". This counts elapsed days, not calendar
    // days.
    val days = remember(date) {
        (Clock.System.now().toEpochMilliseconds() - date).coerceAtLeast(0L) / 86_400_000L
    }
    val dateText = when (days) {
        0L -> "Hoy"
        1L -> "Ayer"
        else -> "Hace $days días"
    }
    // Dismissing the dialog by the back button, by an outside tap or by Volver is ignored while an
    // export runs. Saving is read at call time, so the remembered lambda always sees the current
    // value.
    val closeWhenIdle = remember(onClose) { { if (!saving.value) onClose() } }

    ProtectedModuleUi {
        PreviewAwareDialog(
            onDismissRequest = closeWhenIdle,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(NelkanoColors.background)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    PageHeaderIconButton(
                        label = "Volver",
                        onClick = closeWhenIdle,
                        enabled = !saving.value,
                        icon = Res.drawable.ui_back
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        LocalizedText(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        LocalizedText(dateText, color = NelkanoColors.muted, fontSize = 12.sp)
                    }
                }
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The loaded image takes priority. With no image, the spinner shows only while
                    // loading is still true, and after that the failure text shows.
                    val videoScreen = state
                    if (videoScreen != null) GalleryZoomableImage(videoScreen, title)
                    else if (loading.value) CircularProgressIndicator(Modifier.size(28.dp)) else LocalizedText("No se pudo abrir la imagen.")
                }
                message.value?.let { text -> LocalizedText(text, color = NelkanoColors.muted, fontSize = 13.sp) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (gallery.canExport) {
                        // The flag is set and the old message cleared before launching, so the
                        // button reads "Guardando…" at once. The rememberCoroutineScope scope
                        // cancels the export if the viewer leaves composition.
                        ChromeButton(if (saving.value) "Guardando…" else "Guardar en galería", {
                            saving.value = true
                            message.value = null
                            scope.launch { gallery.exportImage(image, message, saving) }
                        }, modifier = Modifier.weight(1f), enabled = !saving.value && state != null, icon = Res.drawable.ui_export, compact = true)
                    }
                    if (onPublish != null) {
                        // Publishing and exporting need the loaded image. Delete below only waits
                        // for saving to finish.
                        ChromeIconButton("Publicar en Comunidad", onPublish, enabled = !saving.value && state != null, icon = Res.drawable.ui_add)
                    }
                    ChromeIconButton("Eliminar imagen", onDelete, enabled = !saving.value, icon = Res.drawable.ui_delete)
                }
            }
        }
    }
}

@Composable
private fun GalleryZoomableImage(screen: VideoScreen, title: String) {
    // The bitmap is rebuilt only when the screen object changes, not on every zoom or pan
    // recomposition.
    val bitmap = remember(screen) { frameImage(screen.width, screen.height, screen.argb) }
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val canvasWidth = with(LocalDensity.current) { maxWidth.toPx() }
        val canvasHeight = with(LocalDensity.current) { maxHeight.toPx() }
        // Zoom and pan reset to the fitted view whenever the image or the canvas size changes, for
        // example on rotation.
        val scale = remember(screen, canvasWidth, canvasHeight) { mutableFloatStateOf(1f) }
        val offset = remember(screen, canvasWidth, canvasHeight) { mutableStateOf(Offset.Zero) }
        // This is the factor ContentScale.Fit applies. For example, a 320x240 frame in a 1080x1920
        // px canvas gives min(3.375, 8.0) = 3.375, so the image is drawn at 1080x810.
        val fitScale = min(canvasWidth / screen.width, canvasHeight / screen.height)
        Box(Modifier.fillMaxSize().pointerInput(screen, canvasWidth, canvasHeight) {
            // The gesture block restarts on the same keys that determine fitScale, so it never
            // uses a stale fit. Continuing the example at scale 2, the image is 2160x1620. That
            // gives maxX = (2160 − 1080) / 2 = 540, while maxY is clamped to 0 because 1620 is
            // under 1920, so vertical panning is locked.
            detectTransformGestures { _, pan, zoomChange, _ ->
                val newScale = scale.floatValue * zoomChange
                // Panning is limited to the part of the zoomed image outside the canvas.
                val maxX = ((screen.width * fitScale * newScale - canvasWidth) / 2f).coerceAtLeast(0f)
                val maxY = ((screen.height * fitScale * newScale - canvasHeight) / 2f).coerceAtLeast(0f)
                scale.floatValue = newScale
                offset.value = Offset(
                    (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                    (offset.value.y + pan.y).coerceIn(-maxY, maxY)
                )
            }
        }) {
            Image(
                bitmap = bitmap,
                contentDescription = localized("Captura de") + " " + title,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}
