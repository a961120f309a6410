package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalSavedArtwork
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_star
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

// Card that highlights the featured game of the community screen; tapping it calls onOpen.
@Composable
private fun CommunityFeaturedGameCard(game: CommunityGame, games: List<GameDescriptor>, onOpen: () -> Unit) {
    // Matching is by community key, so the descriptor is null when no installed game maps to this
    // key; artwork then stays null and the subtitle falls back to the key.
    val descriptor = games.firstOrNull { it.communityGame().key == game.key }
    // Locally saved cover art takes precedence over the descriptor's own artwork.
    val gameArtwork = descriptor?.let { LocalSavedArtwork.current[it.id.value + ":cover"] ?: it.artwork }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            InterfaceIcon(Res.drawable.ui_star, null, Modifier.size(13.dp), NelkanoColors.primary)
            LocalizedText("Juego destacado", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Row(
            modifier = Modifier.fillMaxWidth().communityCard().gamepadFocus(onOpen).clickable(role = Role.Button, onClick = onOpen).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GameArtwork(
                0,
                Modifier.size(68.dp, 42.dp).clip(SkinShape(6.dp)),
                gameArtwork
            )
            // weight(1f) lets the text take the width left after the fixed 68dp artwork.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LocalizedText(game.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)

                val systemNames = LocalGameSystemNames.current
                // With no matching descriptor, the system id is taken from the game key up to its
                // first ':'; a key without ':' is used whole. The subtitle is skipped when the id
                // has no entry in systemNames.
                systemNames[ descriptor?.systemId ?: game.key.substringBefore(':') ]?.let { CommunitySubtitle(it) }
            }
        }
    }
}
