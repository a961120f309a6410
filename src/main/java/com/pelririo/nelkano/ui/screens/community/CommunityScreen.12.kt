package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun postDetailComments(state: MutableState<List<CommunityComment>>): List<CommunityComment> {
    return state.value
}

private fun postDetailDraft(state: MutableState<String>): String {
    return state.value
}

private fun postDetailMessage(state: MutableState<String>): String {
    return state.value
}

private fun postDetailSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPostDetailSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun postDetailReportTarget(state: MutableState<CommunityReportTarget?>): CommunityReportTarget? {
    return state.value
}

/**
 * Opens the author by the post's author string, not by an id.
 */
private fun openPostAuthor(onOpenAuthor: (String) -> Unit, post: CommunityPost) {
    onOpenAuthor(post.author)
}

/** Publica el comentario escrito en segundo plano y recarga la lista. */
private fun launchPostComment(
    scope: CoroutineScope,
    draft: MutableState<String>,
    community: Community,
    post: CommunityPost,
    onCommented: () -> Unit,
    sending: MutableState<Boolean>,
    comments: MutableState<List<CommunityComment>>,
    message: MutableState<String>
) {
    // The flag is raised inside the coroutine, so a second tap before it runs can launch a
    // duplicate post unless the caller also checks sending.
    scope.launch {
        setPostDetailSending(sending, true)
        // The finally clears sending even when report rethrows or the scope is cancelled, so the
        // send button cannot stay locked.
        try {
            // Draft is cleared and comments reloaded only after publishComment returns; on failure
            // the text stays for a retry and only message changes.
            report(
                operation = {
                    community.source.publishComment(
                        postId = post.id,
                        body = postDetailDraft(draft).trim()
                    )
                    draft.value = ""
                    comments.value = community.source.comments(post.id)
                    onCommented()
                },
                onError = { error -> message.value = error }
            )
        } finally {
            // Runs after the reload and onCommented, so the button unlocks once the refreshed list
            // is already shown.
            setPostDetailSending(sending, false)
        }
    }
}

@Composable
private fun CommunityComposer(
    community: Community,
    games: List<GameDescriptor>,
    gallery: GalleryOwner?,
    initialImage: GalleryImage?,
    onDismiss: () -> Unit,
    onPublished: () -> Unit
) {
    val description = remember { mutableStateOf("") }
    // Image and screen are kept as one pair so an attachment is never half set.
    val attachment = remember { mutableStateOf<Pair<GalleryImage, VideoScreen>?>(null) }
    val game = remember { mutableStateOf<CommunityGame?>(null) }
    // New posts start with the FRIENDS audience until the user picks another.
    val audience = remember { mutableStateOf(CommunityAudience.FRIENDS) }
    val pickingAttachment = remember { mutableStateOf(false) }
    val showAudienceMenu = remember { mutableStateOf(false) }
    val showGamePicker = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Adjunta de entrada la imagen con la que se abrió el editor.
    LaunchedEffect(initialImage, gallery) {
        // With no initial image nothing is attached, and game stays null until a capture is
        // picked.
        if (initialImage != null) {
            report(
                operation = {
                    val screen = gallery?.loadScreen(initialImage)
                    if (screen != null) {
                        // A null screen, or a null gallery, leaves the composer without an
                        // attachment and shows no message.
                        communityComposerAttach(games, attachment, game, message, initialImage, screen)
                    }
                },
                onError = { error -> setComposerMessage(message, error) }
            )
        }
    }

    CommunityModal("Crear publicación", onDismiss) {
        CommunityComposerBody(
            gallery,
            scope,
            community,
            onPublished,
            description,
            pickingAttachment,
            attachment,
            games,
            showAudienceMenu,
            game,
            audience,
            message,
            showGamePicker
        )
    }
    // The picker needs both the open flag and a gallery; with a null gallery setting the flag
    // shows nothing.
    if (composerPickingAttachment(pickingAttachment) && gallery != null) {
        CommunityCapturePicker(
            gallery = gallery,
            games = games,
            title = "Galería para publicar",
            instruction = "Adjuntar a la publicación",
            onClose = { setComposerPickingAttachment(pickingAttachment, false) },
            onPick = { capture: GalleryImage, picture: VideoScreen ->
                communityComposerAttach(games, attachment, game, message, capture, picture)
                setComposerPickingAttachment(pickingAttachment, false)
            }
        )
    }
}

private fun composerDescription(state: MutableState<String>): String {
    return state.value
}

private fun composerAttachment(state: MutableState<Pair<GalleryImage, VideoScreen>?>): Pair<GalleryImage, VideoScreen>? {
    return state.value
}

private fun composerGame(state: MutableState<CommunityGame?>): CommunityGame? {
    return state.value
}

private fun composerAudience(state: MutableState<CommunityAudience>): CommunityAudience {
    return state.value
}

private fun composerPickingAttachment(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setComposerPickingAttachment(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun composerAudienceMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setComposerAudienceMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun composerGamePickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setComposerGamePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun composerMessage(state: MutableState<String?>): String? {
    return state.value
}

/** Adjunta la captura elegida y enlaza su juego, si está en la lista. */
private fun communityComposerAttach(
    games: List<GameDescriptor>,
    attachment: MutableState<Pair<GalleryImage, VideoScreen>?>,
    game: MutableState<CommunityGame?>,
    message: MutableState<String?>,
    image: GalleryImage,
    screen: VideoScreen
) {
    setComposerAttachment(attachment, image to screen)
    // Only the first descriptor whose id equals the capture's gameId is linked; with no match the
    // game is reset to null, dropping any earlier choice.
    val containingGame = games.firstOrNull { it.id == image.gameId }
    setComposerGame(game, containingGame?.communityGame())
    // A successful attach clears any earlier error so it doesn't outlive the change.
    setComposerMessage(message, null)
}
