/*
 * Draws a game card either as a grid tile or as a list row. The first overload does all the
 * drawing, and the library, carousel and save overloads only map their own parameter names onto
 * it. Being selected tints the background and border. The badge and the selected semantics appear
 * only while selecting. GameCardTitle and SelectionBadge are pieces shared with other screens.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_check
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

/**
 * One game of a browser: its artwork (or the placeholder of colour [index]), title, [subtitle] and the time
 * played. [listMode] draws it as a row. While [selecting], a badge shows whether it is [selected].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GameTile(
    title: String,
    subtitle: String,
    index: Int,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    listMode: Boolean = false,
    artwork: VideoScreen? = null,
    selecting: Boolean = false,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    playMillis: Long = 0,
    measureSquare: Boolean = false,
) {
    // One shape serves the clip and the border, so the border follows the clipped corners.
    val shape = SkinShape(9.dp)
    // The clip comes before the background so the fill is rounded. Clicks stay disabled while
    // onClick is null, which is why the click lambda can use ?.invoke. The selected state is
    // exposed only while selecting, so ordinary tiles announce no selection.
    val tile = modifier
        .clip(shape)
        .background(if (selected) NelkanoColors.primarySoft else NelkanoColors.surface)
        .border(1.dp, if (selected) NelkanoColors.primary else NelkanoColors.border, shape)
        .semantics { if (selecting) this.selected = selected }
        .gamepadFocus(onClick, onClick != null, onSecondary = onLongClick)
        .combinedClickable(enabled = onClick != null, role = Role.Button, onLongClick = onLongClick, onClick = { onClick?.invoke() })
    // Both layouts share this text block. The play time line appears only when playMillis is above
    // 0, so the default 0 hides it.
    val details: @Composable () -> Unit = {
        GameCardTitle(title)
        LocalizedText(subtitle, color = NelkanoColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (playMillis > 0) LocalizedText(playedDuration(playMillis), color = NelkanoColors.muted, fontSize = 11.sp, maxLines = 1)
    }
    if (listMode) {
        // The weighted column takes all the width left over, which pushes the badge to the row's
        // end.
        Row(tile.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // 56 by 42 dp keeps the same 4:3 ratio as the grid artwork.
            GameArtwork(index, Modifier.size(56.dp, 42.dp), artwork)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) { details() }
            // The badge toggles through the tile's own onClick, so tapping the badge and tapping
            // the tile do the same thing.
            if (selecting) SelectionBadge(selected, onClick)
        }
    } else {
        Column(tile) {
            Box {
                // The artwork fills the width at 4:3, or as a square when measureSquare is set.
                // The tile's clip already shapes the outer corners here.
                GameArtwork(index, Modifier.fillMaxWidth().aspectRatio(if (measureSquare) 1f else 4f / 3f), artwork, rounded = false)
                // The badge is laid over the artwork's top end corner, inset by 5dp.
                if (selecting) SelectionBadge(selected, onClick, Modifier.align(Alignment.TopEnd).padding(5.dp))
            }
            Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) { details() }
        }
    }
}

/** Library tile: [systemLabel] under the title; [dense] draws it as a row. */
@Composable
fun GameTile(
    title: String,
    systemLabel: String,
    colorIndex: Int,
    onClick: () -> Unit,
    dense: Boolean = false,
    selecting: Boolean = false,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    artworkUrl: VideoScreen?,
    playMs: Long,
) {
    // Library tiles pass dense as listMode and playMs as playMillis, and leave modifier and
    // measureSquare at their defaults.
    GameTile(title, systemLabel, colorIndex, onClick, listMode = dense, artwork = artworkUrl, selecting = selecting,
        selected = selected, onLongClick = onLongClick, playMillis = playMs)
}

/** Carousel tile: [systemName] under the title and the artwork at [position]'s colour. */
@Composable
fun GameTile(
    title: String,
    systemName: String,
    position: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    measureSquare: Boolean,
    artwork: VideoScreen?,
    playMillis: Long,
) {
    // Carousel tiles never enter selection and have no long click.
    GameTile(title, subtitle = systemName, index = position, onClick = onClick, modifier = modifier, artwork = artwork, playMillis = playMillis, measureSquare = measureSquare)
}

/** Save tile: [list] draws it as a row; [selectionMode] shows the selection badge. */
@Composable
fun GameTile(
    title: String,
    subtitle: String,
    index: Int,
    artwork: VideoScreen?,
    list: Boolean = false,
    selectionMode: Boolean,
    selected: Boolean = false,
    onClick: (() -> Unit)?,
) {
    // Save tiles show no play time, since playMillis stays 0. A null onClick disables both the
    // tile and its badge.
    GameTile(title, subtitle, index, onClick, listMode = list, artwork = artwork, selecting = selectionMode, selected = selected)
}

/** A game's title on its card: bold, two lines at most. */
@Composable
fun GameCardTitle(title: String, modifier: Modifier = Modifier) {
    // Long titles end in an ellipsis after the second line.
    LocalizedText(title, modifier, color = NelkanoColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** Round badge of a selectable item: a check on the primary colour when [selected], an empty ring when not. */
@Composable
fun SelectionBadge(selected: Boolean, onToggle: (() -> Unit)?, modifier: Modifier = Modifier) {
    // When not selected, the 24dp circle has a 70% alpha background fill and a muted ring, so it
    // stays visible over artwork. It is announced as a checkbox and can only be clicked while
    // onToggle is non-null.
    Box(
        modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(if (selected) NelkanoColors.primary else NelkanoColors.background.copy(alpha = 0.7f))
            .border(2.dp, if (selected) NelkanoColors.primary else NelkanoColors.muted, CircleShape)
            .semantics { this.selected = selected }
            .clickable(enabled = onToggle != null, role = Role.Checkbox) { onToggle?.invoke() },
        contentAlignment = Alignment.Center,
    ) {
        // The check has no content description, because the selected semantics above already
        // announce the state.
        if (selected) InterfaceIcon(Res.drawable.ui_check, null, Modifier.size(15.dp), NelkanoColors.onPrimary)
    }
}
