package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityPublishResult
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.GamepadDropdownMenu
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.resources.ui_down
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the composer modal: post text, gallery image, game, audience and the publish action.
// The state lives in the enclosing composer and is shared through the given holders.
@Composable
private fun ColumnScope.CommunityModalContent(
    community: Community,
    galleryOwner: GalleryOwner?,
    games: List<GameDescriptor>,
    onPublish: () -> Unit,
    scope: CoroutineScope,
    textState: MutableState<String>,
    galleryRequestedState: MutableState<Boolean>,
    selectedImageState: MutableState<Pair<GalleryImage, VideoScreen?>?>,
    selectedGameIdState: MutableState<String?>,
    gameMenuOpenState: MutableState<Boolean>,
    audienceState: MutableState<CommunityAudience>,
    errorState: MutableState<String?>,
    publishingState: MutableState<Boolean>,
) {
    // These delegates read and write the caller's holders, so edits survive this content leaving
    // composition and stay visible to the composer.
    var text by textState
    var galleryRequested by galleryRequestedState
    var selectedImage by selectedImageState
    var selectedGameId by selectedGameIdState
    var gameMenuOpen by gameMenuOpenState
    var audience by audienceState
    var error by errorState
    var publishing by publishingState

    LocalizedText("Texto de la publicación", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    CommunityInput(
        value = text,
        onValueChange = { text = it },
        placeholder = "¿Qué quieres compartir?",
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
    )

    // The gallery entry exists only when there is an owner, and the same owner value is passed to
    // publish.
    if (galleryOwner != null) {
        LocalizedText("Imagen", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // This only raises a flag; the enclosing composer opens the gallery and fills the selected
        // image.
        CommunityAction("Galería de Nelkano", { galleryRequested = true }, Modifier.fillMaxWidth(), Res.drawable.ui_artwork)
    }

    // Vista previa de la imagen elegida de la galería.
    selectedImage?.let { (image, capture) ->
        Row(
            Modifier.fillMaxWidth().communityCard(radius = 9.dp, fill = communityInputColor()).padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GameArtwork(
                0,
                Modifier.size(48.dp, 33.dp).clip(SkinShape(5.dp)),
                capture,
                ContentScale.Crop,
            )
            Column(Modifier.weight(1f)) {
                // The game title appears only if the image's game id matches one in the list;
                // otherwise just the subtitle remains.
                games.firstOrNull { it.id == image.gameId }?.let { LocalizedText(it.title, fontWeight = FontWeight.SemiBold, fontSize = 12.sp) }
                CommunitySubtitle("Captura de Nelkano")
            }
            // This clears only the attached image. The chosen game is kept, since it is held in
            // separate state.
            CommunityIconButton("Quitar imagen", Res.drawable.ui_close, { selectedImage = null }, size = 24.dp)
        }
    }

    LocalizedText("Juego", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 33.dp)
                .communityCard(radius = 8.dp, fill = communityInputColor())
                .gamepadFocus(onClick = { gameMenuOpen = true })
                .clickable(role = Role.Button) { gameMenuOpen = true }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When no game is chosen, or communityGameTitle returns null for the id, the
            // placeholder text is shown instead.
            LocalizedText(
                communityGameTitle(community, selectedGameId) ?: "Sin asociar un juego",
                Modifier.weight(1f),
                fontSize = 13.sp,
            )
            InterfaceIcon(Res.drawable.ui_down, null, Modifier.size(13.dp), NelkanoColors.muted)
        }
        GamepadDropdownMenu(
            expanded = gameMenuOpen,
            onDismissRequest = { gameMenuOpen = false },
        ) {
            // Picking an entry sets the game id, and the menu is given its own dismiss callback so
            // a selection can also close it.
            gameMenuContent(games, selectedGameId, onSelect = { selectedGameId = it }, onDismissRequest = { gameMenuOpen = false })
        }
    }

    LocalizedText("Quién puede verla", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        CommunityAudienceChoice("Amigos", audience == CommunityAudience.FRIENDS, Res.drawable.ui_friends) { audience = CommunityAudience.FRIENDS }
        CommunityAudienceChoice("Todos", audience == CommunityAudience.EVERYONE, null) { audience = CommunityAudience.EVERYONE }
    }

    error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
    CommunityAction(
        "Publicar",
        {
            // The in-flight flag is set before the coroutine starts, so the button disables in the
            // same frame as the tap. Clearing the error here drops a message left over from an
            // earlier attempt.
            publishing = true
            error = null
            scope.launch {
                runCatching {
                    community.publish(
                        message = text,
                        image = selectedImage,
                        galleryOwner = galleryOwner,
                        gameId = selectedGameId,
                        audience = audience,
                    )
                }
                    .onSuccess {
                        // A missing image still counts as a success: the error is set and
                        // onPublish still runs, so whatever the caller does after publishing
                        // happens with the message showing.
                        if (it is CommunityPublishResult.ImageUnavailable) error = "No se pudo adjuntar la imagen."
                        onPublish()
                    }
                    .onFailure { error = it.message ?: "No se pudo publicar." }
                // This runs after both success and failure, so the button re-enables either way.
                // It is skipped only if the coroutine is cancelled while publish is suspended.
                publishing = false
            }
        },
        Modifier.fillMaxWidth(),
        primary = true,
        enabled = !publishing && (text.isNotBlank() || selectedImage != null),
    )
}
