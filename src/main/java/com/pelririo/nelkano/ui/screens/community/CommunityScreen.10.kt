package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

// Shows a community post's picture, with a retry action when loading fails and an open action when given.
@Composable
private fun CommunityPostPicture(
    community: Community,
    url: String?,
    onOpen: (() -> Unit)?,
    compact: Boolean = false,
) {
    if (url == null) return
    // Both states are keyed on the URL, so a new URL starts with no retries and no failure.
    var retryCount by remember(url) { mutableIntStateOf(0) }
    val loadFailed = remember(url) { mutableStateOf(false) }
    // The load reruns whenever the community, the URL or the retry count changes, so bumping the
    // count is what triggers a reload.
    val screen by produceState<VideoScreen?>(initialValue = null, community, url, retryCount) {
        // Clears the previous picture and failure flag first, so a retry shows nothing until the
        // new attempt finishes instead of the old result.
        value = null
        loadFailed.value = false
        report(
            operation = {
                val picture = community.loadPostPicture(url)
                value = picture
                if (picture == null) loadFailed.value = true
            },
            onError = { loadFailed.value = true },
        )
    }
    val loaded = screen
    // While loading, nothing is drawn; the retry action shows only after a failed attempt.
    if (loaded == null) {
        if (loadFailed.value) {
            CommunityAction(
                label = "Recargar imagen",
                onClick = { retryCount++ },
                artworkRes = Res.drawable.ui_artwork,
            )
        }
        return
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        val height = when {
            compact -> 175.dp
            onOpen != null -> 240.dp
            else -> 440.dp
        }
        // Scale by the tighter of the two bounds so the picture fits both the width and the height
        // cap while keeping its aspect ratio; e.g. a 800x400 picture in a 360-wide box with height
        // 240 gives min(0.45, 0.6) = 0.45, so 360x180.
        val scale = minOf(
            maxWidth.value / loaded.width,
            height.value / loaded.height,
        )
        val displaySize = Modifier.size(
            width = (loaded.width * scale).dp,
            height = (loaded.height * scale).dp,
        )
        val frame = displaySize
            .clip(SkinShape(8.dp))
            .background(NelkanoColors.background)
        // Without an open action the picture stays non-focusable and is not announced as a button.
        val interaction = if (onOpen == null) {
            Modifier
        } else {
            Modifier
                .gamepadFocus(onClick = onOpen)
                .clickable(role = Role.Button, onClick = onOpen)
                .semantics { contentDescription = "Abrir publicación" }
        }
        GameArtwork(
            0,
            artwork = loaded,
            modifier = frame.then(interaction),
            contentScale = ContentScale.Fit,
            fillCurrentSkinBounds = false,
        )
    }
}
