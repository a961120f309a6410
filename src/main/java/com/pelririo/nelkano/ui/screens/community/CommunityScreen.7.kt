package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

/*
 * Profile gallery block: a heading row with a link to the full gallery, then a row
 * of thumbnails whose frames are loaded in the background.
 */
@Composable
private fun CommunityProfileGallery(
    gallery: GalleryOwner?,
    games: List<GameDescriptor>,
    onGallery: () -> Unit,
) {
    // produceState restarts its producer whenever gallery or games changes, so a new owner or game
    // list reloads the captures; until loading finishes the list stays empty and no thumbnail row
    // is drawn.
    val captures by produceState(emptyList<GalleryImage>(), gallery, games) {
        if (gallery != null) {
            report({ loadGalleryImages(this, gallery, games) }, {})
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            InterfaceIcon(Res.drawable.ui_artwork, null, Modifier.size(13.dp), NelkanoColors.primary)
            Spacer(Modifier.width(5.dp))
            LocalizedText("Galería", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The link to the full gallery shows even when there is no owner or no captures.
            CommunityAction("Ver galería", onGallery)
        }
        // The gallery null check is repeated here because the frame loader below needs a non-null
        // owner.
        if (gallery != null && captures.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                captures.forEach { capture ->
                    val frame by produceState<VideoScreen?>(null, capture.key) {
                        // Keyed on capture.key, so a frame is loaded once per capture and reloaded
                        // only when that key changes; a failed load passes an empty handler to
                        // report, leaving the frame null.
                        report({ loadVideoScreen(this, gallery, capture) }, {})
                    }
                    // A capture with no frame yet draws nothing, so the row can show fewer
                    // thumbnails than captures until each frame arrives.
                    frame?.let { screen ->
                        GameArtwork(
                            0,
                            Modifier
                                .weight(1f)
                                .height(62.dp)
                                .clip(SkinShape(8.dp))
                                .gamepadFocus(onGallery)
                                .clickable(onClick = onGallery),
                            screen,
                        )
                    }
                }
            }
        }
    }
}
