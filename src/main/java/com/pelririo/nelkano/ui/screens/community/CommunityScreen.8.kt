package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction
import com.pelririo.nelkano.application.CommunityReportKind
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.ui.components.GamepadDropdownMenu
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_gamepad
import com.pelririo.nelkano.ui.resources.ui_message
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.coroutines.launch

/**
 * Card for one community post: author, age, game, body, picture, likes and comments,
 * plus the options menu and the report and delete dialogs.
 */
@Composable
private fun CommunityPostCard(
    community: Community,
    post: CommunityPost,
    onOpen: (() -> Unit)?,
    onAuthor: () -> Unit,
    onGame: (CommunityGame) -> Unit,
    owned: Boolean,
    onDeleted: () -> Unit,
    compact: Boolean = false,
) {
    // The keys include likes and ownReactionId so a refreshed post resets the local reaction; a
    // plain post.id key would keep a stale count after the parent reloads the same post.
    var reaction by remember(post.id, post.likes, post.ownReactionId) {
        mutableStateOf(CommunityReaction(post.ownReactionId != null, post.likes))
    }
    // The transient flags are keyed on post.id only, so a new post in the same slot starts clean
    // while refreshes of the same post keep an open dialog or pending state.
    var error by remember(post.id) { mutableStateOf<String?>(null) }
    var liking by remember(post.id) { mutableStateOf(false) }
    var reactionsLoading by remember(post.id) { mutableStateOf(true) }
    var menuExpanded by remember(post.id) { mutableStateOf(false) }
    var deleteDialogVisible by remember(post.id) { mutableStateOf(false) }
    var reportDialogVisible by remember(post.id) { mutableStateOf(false) }
    var deleting by remember(post.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Fetches the current reaction once per community and post; a failure is swallowed by the
    // empty handler, so the card keeps the count it was built with instead of showing an error.
    LaunchedEffect(community, post.id) {
        try {
            report({ reaction = community.reaction(post.id) }) {}
        } finally {
            // In finally so the like button is re-enabled even when the fetch fails or the effect
            // is cancelled by leaving the composition.
            reactionsLoading = false
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().communityCard().padding(Dp(9f)),
        verticalArrangement = Arrangement.spacedBy(Dp(8f)),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dp(7f)), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).gamepadFocus(onAuthor).clickable(role = Role.Button, onClick = onAuthor),
                horizontalArrangement = Arrangement.spacedBy(Dp(7f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CommunityInitial(post.author.name, post.author.avatarColor)
                Column {
                    LocalizedText(post.author.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    post.createdAt?.let { CommunityPostAge(it) }
                }
            }
            post.game?.let { game ->
                val gameFocus = { onGame(game) }
                Row(
                    Modifier
                        .widthIn(max = Dp(156f))
                        .clip(SkinShape(Dp(6f)))
                        .background(NelkanoColors.primarySoft)
                        .gamepadFocus(gameFocus)
                        .clickable(role = Role.Button, onClick = gameFocus)
                        .padding(horizontal = Dp(5f), vertical = Dp(4f)),
                    horizontalArrangement = Arrangement.spacedBy(Dp(4f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    InterfaceIcon(Res.drawable.ui_gamepad, null, Modifier.size(Dp(16f)), NelkanoColors.text)
                    LocalizedText(
                        game.title,
                        maxLines = 2,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The menu is shown to the owner, or to others when the post can be opened and the community accepts reports.
            if (owned || onOpen != null && community.supportsReports) {
                Box {
                    CommunityIconButton(
                        description = "Opciones de la publicación",
                        icon = Res.drawable.ui_more,
                        onClick = { menuExpanded = true },
                        enabled = !deleting,
                    )
                    GamepadDropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Owners only see delete and others only see report, so the menu never
                        // offers both; a non-owner reaches this only when reporting is supported.
                        if (!owned) DropdownMenuItem(
                            text = { LocalizedText("Denunciar publicación") },
                            onClick = {
                                menuExpanded = false
                                reportDialogVisible = true
                            },
                        )
                        if (owned) DropdownMenuItem(
                            text = { LocalizedText("Eliminar publicación") },
                            onClick = {
                                menuExpanded = false
                                deleteDialogVisible = true
                            },
                        )
                    }
                }
            }
        }
        // An empty body draws nothing, so picture-only posts get no blank text gap.
        if (post.body.isNotEmpty()) LocalizedText(post.body, fontSize = 15.sp, lineHeight = 21.sp)
        CommunityPostPicture(community, post.imageUrl, onOpen, compact)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dp(14f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Liking is blocked while the initial reaction fetch runs, so a tap cannot be
            // overwritten by the late fetch result, and while a delete is in flight.
            val canLike = !liking && !reactionsLoading && !deleting
            val likeFocus: () -> Unit = {
                if (!liking && !reactionsLoading) {
                    error = null
                    liking = true
                    scope.launch {
                        try {
                            // The server's reply replaces the local reaction instead of toggling
                            // it locally, so the shown count always matches the last successful
                            // call.
                            report({ reaction = community.like(post.id) }) { error = it }
                        } finally {
                            // Cleared in finally so a failed or cancelled like never leaves the
                            // button permanently disabled.
                            liking = false
                        }
                    }
                }
            }
            Row(
                Modifier
                    .heightIn(min = Dp(36f))
                    .gamepadFocus(likeFocus, canLike)
                    .clickable(enabled = canLike, role = Role.Button, onClick = likeFocus)
                    .semantics(mergeDescendants = false) {
                        contentDescription = if (reaction.liked) "Quitar Me gusta" else "Me gusta"
                    },
                horizontalArrangement = Arrangement.spacedBy(Dp(4f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val color = if (reaction.liked) NelkanoColors.primary else NelkanoColors.muted
                LocalizedText(if (reaction.liked) "♥" else "♡", fontSize = 20.sp, color = color)
                LocalizedText(reaction.count.toString(), fontSize = 14.sp, color = color)
            }
            val comments = post.comments
            // Exactly one uses the singular; zero and every other count use the plural, e.g. "0
            // comentarios".
            val commentText = if (comments == 1) "1 comentario" else "$comments comentarios"
            // Without onOpen the comment row is neither focusable nor clickable, so it is
            // display-only.
            Row(
                Modifier.heightIn(min = Dp(36f)).then(onOpen?.let { click -> Modifier.gamepadFocus(click).clickable(role = Role.Button, onClick = click) } ?: Modifier),
                horizontalArrangement = Arrangement.spacedBy(Dp(4f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InterfaceIcon(Res.drawable.ui_message, null, Modifier.size(Dp(17f)), NelkanoColors.muted)
                CommunitySubtitle(commentText)
            }
        }
        error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
    }
    if (reportDialogVisible) {
        // The report target uses nodeId rather than id, rendered as a string.
        CommunityReportDialog(
            service = community,
            target = CommunityReportTarget(CommunityReportKind.POST, post.nodeId.toString()),
            onDismiss = { reportDialogVisible = false },
        )
    }
    if (deleteDialogVisible) PreviewAwareAlertDialog(
        onDismissRequest = { deleteDialogVisible = false },
        confirmButton = {
            TextButton(
                onClick = {
                    deleting = true
                    error = null
                    scope.launch {
                        try {
                            // The dialog closes and onDeleted runs only after deletePost returns;
                            // on failure the dialog stays open and the message shows under the
                            // card.
                            report({
                                community.deletePost(post.id)
                                deleteDialogVisible = false
                                onDeleted()
                            }) { error = it }
                        } finally {
                            // Reset in finally so a failed delete re-enables the confirm button
                            // and the options menu for a retry.
                            deleting = false
                        }
                    }
                },
                enabled = !deleting,
            ) { LocalizedText("Eliminar") }
        },
        dismissButton = {
            TextButton(onClick = { deleteDialogVisible = false }) { LocalizedText("Cancelar") }
        },
        title = { LocalizedText("Eliminar publicación") },
        text = { LocalizedText("¿Quieres eliminar esta publicación?") },
    )
}
