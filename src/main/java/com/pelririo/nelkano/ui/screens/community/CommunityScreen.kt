/*
 * Renders the community area: a gate that asks a signed-in user to pass an adult age check, then
 * sign-in or authorization, and behind it a feed that can be narrowed to one author, one game or
 * friends only. The feed view owns the query, the loaded page, the selected post and the hidden
 * ids, and switches between the list, a post detail, a profile header and the publish composer.
 * Cards, the detail and the composer call suspend methods on Community inside coroutines. Each
 * such call goes through report, which turns a thrown exception into a message for local error
 * state and lets cancellation pass. Paging appends pages and drops repeated post ids.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAccess
import com.pelririo.nelkano.application.CommunityAgeStatus
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityQuery
import com.pelririo.nelkano.application.CommunityReaction
import com.pelririo.nelkano.application.CommunityReportKind
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.components.GameArtwork
import com.pelririo.nelkano.ui.components.GamepadDropdownMenu
import com.pelririo.nelkano.ui.components.GamepadDropdownMenuItem
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalSavedArtwork
import com.pelririo.nelkano.ui.components.LocalSocialNotificationCounts
import com.pelririo.nelkano.ui.components.LocalTranslations
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.NotificationBadgeBox
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.PreviewAwareDialog
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.components.gamepadLazyVerticalContent
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll
import com.pelririo.nelkano.ui.components.localSavedArtwork
import com.pelririo.nelkano.ui.components.localSocialNotificationCounts
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.components.pageGradient
import com.pelririo.nelkano.ui.localGameSystemNames
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_check
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.resources.ui_down
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.resources.ui_gamepad
import com.pelririo.nelkano.ui.resources.ui_message
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.resources.ui_profile
import com.pelririo.nelkano.ui.resources.ui_rename
import com.pelririo.nelkano.ui.resources.ui_search
import com.pelririo.nelkano.ui.resources.ui_send
import com.pelririo.nelkano.ui.resources.ui_star
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import java.util.concurrent.CancellationException
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.compose.resources.DrawableResource

/**
 * Chooses one of three views in order. The age gate shows when someone is signed in but not
 * confirmed adult. The sign-in or authorization card shows when access is not CONNECTED. Otherwise
 * the feed shows. The rules dialog is composed before all of them whenever Community has a pending
 * notice, so it overlays whichever view is shown. Of the callbacks, only onSignIn is called here;
 * the rest pass straight through to the feed view.
 */
@Composable
fun CommunityScreen(
    community: Community,
    games: List<GameDescriptor>,
    gallery: GalleryOwner?,
    publishRequest: CommunityPublishRequest?,
    onPublishRequestConsumed: () -> Unit,
    onSignIn: () -> Unit,
    onMessages: () -> Unit,
    onGallery: () -> Unit,
    onFriends: () -> Unit,
    onEditProfile: () -> Unit,
    profileEditorOpen: Boolean,
    onChat: (ChatFriend) -> Unit,
    onBackChanged: ((() -> Unit)?) -> Unit = {},
    openProfileRequested: Boolean = false,
    onProfileRequestConsumed: () -> Unit = {}
) {
    // access and identity are flows collected as Compose state, so a change in either recomposes
    // and can switch between the gate, the sign-in card and the feed.
    val access by community.access.collectAsState()
    val identity by community.identity.collectAsState()
    // A publish or send refused for unaccepted rules leaves a notice; it is shown over the screen.
    val rules = community.pendingRules?.collectAsState()?.value
    // The language code is the "language" entry of the current translations when that entry is a
    // JSON primitive; a missing table, a missing key or a non-primitive value falls back to "es".
    val language = (LocalTranslations.current?.get("language") as? JsonPrimitive)?.content ?: "es"
    rules?.let { CommunityRulesDialog(community, it, language) }
    val authorizationError by community.authorizationError.collectAsState()
    val scope = rememberCoroutineScope()

    // These four states are keyed on identity. Signing in as another user, or signing out, starts
    // again with no age, no error, no local message and the retry counter at zero.
    var localError by remember(identity) { mutableStateOf<String?>(null) }
    var age by remember(identity) { mutableStateOf<CommunityAgeStatus?>(null) }
    var ageError by remember(identity) { mutableStateOf<String?>(null) }
    var ageRetry by remember(identity) { mutableIntStateOf(0) }

    // Re-check the age status whenever the identity changes or the user asks to retry.
    LaunchedEffect(identity, ageRetry) {
        // With no identity nothing is checked and age stays null; the gate below is skipped in
        // that case, and the access card decides what to show. Clearing ageError first puts the
        // gate back on its spinner while the check runs.
        if (identity != null) {
            ageError = null
            report({ age = community.ageStatus() }, { ageError = it })
        }
    }

    // Signed-in users only reach the feed once they are confirmed as adults.
    if (identity != null && age != CommunityAgeStatus.ADULT) {
        // The gate covers the remaining values of age. UNDERAGE shows a notice only. MISSING
        // offers the profile link and a retry. A null age, still loading or failed, shows a
        // spinner until ageError is set and then a retry. ADULT never reaches this block.
        val uriHandler = LocalUriHandler.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pageContentPadding(20.dp, 20.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .communityCard()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                LocalizedText("Comunidad", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                when (age) {
                    CommunityAgeStatus.UNDERAGE -> LocalizedText(
                        "Todavía no tienes 18 años. Podrás entrar en Comunidad cuando los cumplas."
                    )

                    CommunityAgeStatus.MISSING -> {
                        LocalizedText("Añade tu fecha de nacimiento en tu perfil para acceder a Comunidad.")
                        CommunityAction(
                            label = "Ir a mi perfil",
                            onClick = { uriHandler.openUri("https://korvelo.example/user") },
                            primary = true
                        )
                        // Incrementing ageRetry changes a key of the LaunchedEffect above, which
                        // restarts it and runs the age check again for the same identity.
                        CommunityAction(
                            label = "Volver a comprobar",
                            onClick = { ageRetry++ }
                        )
                    }

                    else -> if (ageError == null) {
                        CircularProgressIndicator()
                    } else {
                        LocalizedText("No se pudo comprobar el acceso a Comunidad.")
                        CommunityAction(
                            label = "Volver a comprobar",
                            onClick = { ageRetry++ }
                        )
                    }
                }
            }
        }
        // Returning early keeps the access card and the feed out of composition until the age is
        // confirmed.
        return
    }

    // Every access value other than CONNECTED lands here. SIGN_IN gets the sign-in wording and
    // action; any other value gets the authorization wording and action.
    if (access != CommunityAccess.CONNECTED) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pageContentPadding(20.dp, 20.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .communityCard()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LocalizedText("Comunidad", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                LocalizedText(
                    if (access == CommunityAccess.SIGN_IN) {
                        "Inicia sesión para ver Comunidad."
                    } else {
                        "Autoriza Comunidad con tu cuenta de Korvelo."
                    },
                    color = NelkanoColors.muted
                )
                (authorizationError ?: localError)?.let {
                    // Community's own authorizationError takes precedence over localError, the
                    // message left by a failed authorize call from the button below, so at most
                    // one message shows.
                    LocalizedText(
                        text = it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                CommunityAction(
                    label = if (access == CommunityAccess.SIGN_IN) "Iniciar sesión" else "Autorizar en korvelo.example",
                    onClick = {
                        if (access == CommunityAccess.SIGN_IN) {
                            onSignIn()
                        } else {
                            // authorize runs in the screen's coroutine scope; a failure's message
                            // goes to localError, which is cleared again whenever identity
                            // changes.
                            scope.launch { report({ community.authorize() }, { localError = it }) }
                        }
                    },
                    primary = true
                )
            }
        }
    } else {
        // key(identity) drops everything remembered inside the feed view when the signed-in
        // identity changes: query, loaded pages, selection, hidden ids and an open composer.
        // Nothing from one account carries into the next.
        key(identity) {
            CommunityFeedView(
                community,
                games,
                gallery,
                publishRequest,
                onPublishRequestConsumed,
                onMessages,
                onGallery,
                onFriends,
                onEditProfile,
                profileEditorOpen,
                onChat,
                onBackChanged,
                openProfileRequested,
                onProfileRequestConsumed
            )
        }
    }
}

/**
 * Wraps the profile icon button in a badge that carries the total of the social notification
 * counts from the composition local.
 */
@Composable
fun CommunityProfileButton(onClick: () -> Unit) {
  val notifications = LocalSocialNotificationCounts.current
  NotificationBadgeBox(notifications.total) {
    CommunityIconButton("Mi perfil", Res.drawable.ui_profile, onClick)
  }
}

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
    // The local reaction is keyed on the post's id, like count and own reaction id. When the feed
    // reloads with new numbers, the card starts again from the post's values instead of an earlier
    // local result.
    var reaction by remember(post.id, post.likes, post.ownReactionId) {
        mutableStateOf(CommunityReaction(post.ownReactionId != null, post.likes))
    }
    var error by remember(post.id) { mutableStateOf<String?>(null) }
    var liking by remember(post.id) { mutableStateOf(false) }
    // reactionsLoading starts true, so the like button stays disabled until the first reaction
    // lookup ends; the finally block clears it after success, failure or cancellation.
    var reactionsLoading by remember(post.id) { mutableStateOf(true) }
    var menuExpanded by remember(post.id) { mutableStateOf(false) }
    var deleteDialogVisible by remember(post.id) { mutableStateOf(false) }
    var reportDialogVisible by remember(post.id) { mutableStateOf(false) }
    var deleting by remember(post.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(community, post.id) {
        try {
            // The empty error handler means a failed lookup shows no message, and the counts that
            // came with the post stay on screen.
            report({ reaction = community.reaction(post) }) {}
        } finally {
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
                // The author row is a single focus and click target. Its age line is left out when
                // createdAt is null.
                CommunityInitial(post.author.name, post.author.avatarColor)
                Column {
                    LocalizedText(post.author.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    post.createdAt?.let { CommunityPostAge(it) }
                }
            }
            // The game chip is capped at 156 dp wide with up to two ellipsized lines of title;
            // activating it calls onGame with this post's game.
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
                        label = "Opciones de la publicación",
                        icon = Res.drawable.ui_more,
                        onClick = { menuExpanded = true },
                        enabled = !deleting,
                    )
                    GamepadDropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // The two menu entries exclude each other: other users may only report and
                        // the owner may only delete. In the detail view onOpen is null, so a
                        // non-owner sees no menu on the card and reports from the header instead.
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
        // An empty body draws no text, so a picture-only post goes straight from the header to the
        // picture.
        if (post.body.isNotEmpty()) LocalizedText(post.body, fontSize = 15.sp, lineHeight = 21.sp)
        CommunityPostPicture(community, post.imageUrl, onOpen, compact)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dp(14f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // likeFocus checks liking and reactionsLoading again itself, so a second activation
            // while a react call is in flight does nothing even if it arrives through focus.
            val canLike = !liking && !reactionsLoading && !deleting
            val likeFocus: () -> Unit = {
                if (!liking && !reactionsLoading) {
                    error = null
                    liking = true
                    scope.launch {
                        try {
                            // react returns the new reaction, which replaces the local one. On
                            // failure the message shows under the card and the old reaction stays.
                            // liking is cleared in finally, so the button comes back even after an
                            // error.
                            report({ reaction = community.react(post) }) { error = it }
                        } finally {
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
                        // The spoken description follows the state: a liked post announces the
                        // action of removing the like.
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
            // Only a count of exactly one is singular; zero and every other count take the plural,
            // so 0 gives "0 comentarios".
            val commentText = if (comments == 1) "1 comentario" else "$comments comentarios"
            // The comment count opens the post only when onOpen is given; in the detail view it is
            // plain text.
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
        // A post is reported by its nodeId turned into a string, not by its id.
        CommunityReportDialog(
            community = community,
            target = CommunityReportTarget(CommunityReportKind.POST, post.nodeId.toString()),
            close = { reportDialogVisible = false },
        )
    }
    // The confirm button is disabled while deleting, so a second tap cannot start another delete
    // call.
    if (deleteDialogVisible) PreviewAwareAlertDialog(
        onDismissRequest = { deleteDialogVisible = false },
        confirmButton = {
            TextButton(
                onClick = {
                    deleting = true
                    error = null
                    scope.launch {
                        try {
                            // The dialog closes and onDeleted runs only after delete returns;
                            // on failure the dialog stays open and the message shows under the
                            // card.
                            report({
                                community.delete(post)
                                deleteDialogVisible = false
                                onDeleted()
                            }) { error = it }
                        } finally {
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

// Shows a community post's picture, with a retry action when loading fails and an open action when given.
@Composable
private fun CommunityPostPicture(
    community: Community,
    url: String?,
    onOpen: (() -> Unit)?,
    compact: Boolean = false,
) {
    // With no URL nothing is composed, not even the reload action.
    if (url == null) return
    // Both states are keyed on the URL, so a different picture starts with no failure and no
    // retries. Bumping retryCount is a key of the producer below and restarts it.
    var retryCount by remember(url) { mutableIntStateOf(0) }
    val loadFailed = remember(url) { mutableStateOf(false) }
    val screen by produceState<VideoScreen?>(initialValue = null, community, url, retryCount) {
        // Each run clears the image and the failure flag first, so a retry hides the reload button
        // while the image loads again.
        value = null
        loadFailed.value = false
        report(
            operation = {
                value = community.image(url)
            },
            onError = { loadFailed.value = true },
        )
    }
    val loaded = screen
    // While the image loads nothing is drawn; the reload action appears only after a failure.
    if (loaded == null) {
        if (loadFailed.value) {
            CommunityAction(
                label = "Recargar imagen",
                onClick = { retryCount++ },
                icon = Res.drawable.ui_artwork,
            )
        }
        return
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The height limit depends on use: 175 dp for compact cards, 240 dp for feed cards that
        // can open the post, and 440 dp in the detail view, where onOpen is null.
        val height = when {
            compact -> 175.dp
            onOpen != null -> 240.dp
            else -> 440.dp
        }
        // The scale fits the picture inside the available width and the chosen height and keeps
        // its aspect ratio, with pixel counts read as dp. Example: a 320 by 240 image in a 360 dp
        // wide compact box gives min(360/320, 175/240) = min(1.125, 0.729) = 0.729, so it is drawn
        // about 233 by 175 dp. A small image can get a scale above 1 and be enlarged.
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
        // Only pictures in feed cards get focus, click and the "open" description; in the detail
        // view the picture does nothing when activated.
        val interaction = if (onOpen == null) {
            Modifier
        } else {
            Modifier
                .gamepadFocus(onActivate = onOpen)
                .clickable(role = Role.Button, onClick = onOpen)
                .semantics { contentDescription = "Abrir publicación" }
        }
        // The frame already has the fitted size, so ContentScale.Fit draws the whole picture
        // inside it, clipped to the rounded shape.
        GameArtwork(
            0,
            artwork = loaded,
            modifier = frame.then(interaction),
            contentScale = ContentScale.Fit,
        )
    }
}

// Post detail view: the post itself, its comments, the input for a new comment
// and the report dialog.
@Composable
private fun CommunityPostDetail(
    community: Community,
    post: CommunityPost,
    close: () -> Unit,
    onAuthor: (CommunityProfile) -> Unit,
    onGame: (CommunityGame) -> Unit,
    onChanged: () -> Unit,
    owned: Boolean,
    onDeleted: () -> Unit,
) {
    // The feed composes the detail inside key(post.id), so these unkeyed states (comments, draft,
    // error, busy) start fresh for each post opened.
    val scope = rememberCoroutineScope()
    var comments by remember { mutableStateOf<List<CommunityComment>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var reportTarget by remember(post.id) { mutableStateOf<CommunityReportTarget?>(null) }
    var busy by remember { mutableStateOf(false) }
    val viewerId by community.identity.collectAsState()

    // Comments load once per post id. A failure's message shows at the bottom of the detail.
    LaunchedEffect(post.id) { report(operation = { comments = community.comments(post) }, onError = { error = it }) }

    Column(
        Modifier.fillMaxSize().pageGradient(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CommunityHeader(
            title = "Publicación",
            back = close,
            actions = {
                if (!owned && community.supportsReports) {
                    CommunityAction("Denunciar", {
                        reportTarget = CommunityReportTarget(CommunityReportKind.POST, post.nodeId.toString())
                    })
                }
            },
        )
        Column(
            Modifier.weight(1f).gamepadVerticalScroll(rememberScrollState()).padding(horizontal = 12.dp).padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The card gets no onOpen, which gives its picture the larger height, turns the
            // comment count into plain text and hides its menu from non-owners.
            CommunityPostCard(community, post, null, { onAuthor(post.author) }, onGame, owned, onDeleted)
            LocalizedText("Comentarios", Modifier.padding(top = 3.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            comments.forEach { comment ->
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    CommunityInitial(comment.author.name, comment.author.avatarColor)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        LocalizedText(comment.author.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        LocalizedText(comment.body, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                    // A comment can be reported unless its author uid equals the viewer's
                    // identity; when viewerId is null every comment shows the report action.
                    if (community.supportsReports && comment.author.uid != viewerId) {
                        CommunityAction("Denunciar comentario", {
                            reportTarget = CommunityReportTarget(CommunityReportKind.COMMENT, comment.id)
                        })
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                CommunityInput(draft, { draft = it }, "Escribe un comentario", Modifier.weight(1f))
                // The send button needs a non-blank draft and no send in flight.
                CommunityIconButton(
                    "Añadir comentario",
                    Res.drawable.ui_send,
                    onClick = {
                        scope.launch {
                            busy = true
                            // The steps run in order: post the trimmed draft, clear the draft,
                            // reload the comments, then call onChanged so the feed reloads its
                            // counts. If comment throws, the draft is kept and the later steps are
                            // skipped. If the reload fails after a successful post, the draft has
                            // already been cleared.
                            report(operation = {
                                community.comment(post, draft.trim())
                                draft = ""
                                comments = community.comments(post)
                                onChanged()
                            }, onError = { error = it })
                            busy = false
                        }
                    },
                    enabled = !busy && draft.isNotBlank(),
                    size = 33.dp,
                )
            }
            error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    // One report dialog serves the post and all of its comments; the target decides what is
    // reported, and closing the dialog clears the target.
    reportTarget?.let { target -> CommunityReportDialog(community, target, close = { reportTarget = null }) }
}

/**
 * Keeps the composer's form state in MutableState holders created here and hands them to the modal
 * body and to the capture picker, so both read and write the same values. The picker opens on top
 * of the modal when the body sets the picking flag and a gallery owner exists; choosing a capture
 * attaches it and closes the picker.
 */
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
    val attachment = remember { mutableStateOf<Pair<GalleryImage, VideoScreen>?>(null) }
    val game = remember { mutableStateOf<CommunityGame?>(null) }
    // New posts start with the friends audience.
    val audience = remember { mutableStateOf(CommunityAudience.FRIENDS) }
    val pickingAttachment = remember { mutableStateOf(false) }
    val showAudienceMenu = remember { mutableStateOf(false) }
    val showGamePicker = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val publishing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Adjunta de entrada la imagen con la que se abrió el editor.
    LaunchedEffect(initialImage, gallery) {
        // When the composer opens with an image, that image's thumbnail is fetched from the
        // gallery and attached as if it had been picked. With no gallery owner, or a null
        // thumbnail, nothing is attached and no message shows; an exception becomes the composer
        // message.
        if (initialImage != null) {
            report(
                operation = {
                    val screen = gallery?.thumbnail(initialImage)
                    if (screen != null) {
                        communityComposerAttach(games, attachment, game, message, initialImage, screen)
                    }
                },
                onError = { error -> message.value = error }
            )
        }
    }

    CommunityModal("Crear publicación", onDismiss) {
        CommunityModalContent(
            community = community,
            galleryOwner = gallery,
            games = games,
            onPublish = onPublished,
            scope = scope,
            textState = description,
            galleryRequestedState = pickingAttachment,
            selectedImageState = attachment,
            selectedGameState = game,
            gameMenuOpenState = showGamePicker,
            audienceState = audience,
            errorState = message,
            publishingState = publishing,
        )
    }
    // The picker needs both the flag and a gallery owner. Without an owner the body never shows
    // the gallery action, so nothing there sets the flag.
    if (composerPickingAttachment(pickingAttachment) && gallery != null) {
        CommunityCapturePicker(
            gallery = gallery,
            games = games,
            title = "Galería para publicar",
            attachLabel = "Adjuntar a la publicación",
            onClose = { setComposerPickingAttachment(pickingAttachment, false) },
            onCapture = { capture: GalleryImage, picture: VideoScreen ->
                communityComposerAttach(games, attachment, game, message, capture, picture)
                setComposerPickingAttachment(pickingAttachment, false)
            }
        )
    }
}

/**
 * Reads the picking flag from its holder; the setter below writes it the same way.
 */
private fun composerPickingAttachment(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setComposerPickingAttachment(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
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
    // Attaching replaces any earlier image and also replaces the game. The game becomes the
    // library game whose id matches the capture's gameId, or null when none matches, even if a
    // game had been chosen by hand. Any message is cleared.
    attachment.value = image to screen
    val containingGame = games.firstOrNull { it.id == image.gameId }
    game.value = containingGame?.communityGame()
    message.value = null
}

/**
 * Shows a dialog whose card is anchored to the bottom and at most 540 dp wide, with a title row
 * and close button, a scrolling body and an optional footer outside the scroll. The caller may
 * pass the scroll state to keep or drive the body's position.
 */
@Composable
fun CommunityModal(
    title: String,
    close: () -> Unit,
    scroll: ScrollState = rememberScrollState(),
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // With usePlatformDefaultWidth off, the dialog fills the window and only the card's own width
    // limits apply.
    PreviewAwareDialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // fabAllowance reserves bottom space of 54 dp or 12% of the height, whichever is
            // smaller. With 800 dp available it is 54 dp; with 300 dp it is 36 dp, leaving a card
            // of at most 300 - 36 - 26 = 238 dp. The card's height limit never drops below 66 dp.
            val fabAllowance = minOf(54.dp, maxHeight * 0.12f)
            val maxCardHeight = (maxHeight - fabAllowance - 26.dp).coerceAtLeast(66.dp)
            Column(
                modifier =
                    Modifier
                        .padding(start = 8.dp, end = 8.dp, bottom = fabAllowance)
                        .widthIn(max = 540.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxCardHeight)
                        .communityCard(radius = 15.dp, color = NelkanoColors.surfaceSoft),
            ) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, top = 8.dp, end = 9.dp, bottom = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LocalizedText(
                        title,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    CommunityIconButton("Cerrar", Res.drawable.ui_close, close)
                }
                HorizontalDivider(color = NelkanoColors.border)
                // weight with fill = false lets the body shrink to its content while the card
                // stays within maxCardHeight; longer content scrolls instead of pushing the footer
                // off the card.
                Column(
                    modifier =
                        Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .gamepadVerticalScroll(scroll)
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    body()
                }
                // The footer runs in the card's column scope, below the scrolling body, so it
                // stays in view while the body scrolls.
                footer?.invoke(this)
            }
        }
    }
}

@Composable
private fun CommunityPostAge(createdAt: Long) {
    // The initial value is computed directly, so the first frame already has a label, and the
    // producer restarts when createdAt changes.
    val now by produceState(initialValue = Clock.System.now().toEpochMilliseconds() - createdAt, createdAt) {
        while (true) {
            // Example: at an age of 90,000 ms, 90,000 mod 60,000 is 30,000, so the loop waits
            // 30,000 ms and wakes at two minutes. A negative age, from a createdAt later than now,
            // is taken as zero and waits a whole minute.
            value = Clock.System.now().toEpochMilliseconds() - createdAt
            // Wait until the age reaches the next full minute.
            delay(60_000L - (value.coerceAtLeast(0L) % 60_000L))
        }
    }
    LocalizedText(
        text = communityPostAgeLabel(now),
        color = NelkanoColors.muted,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )
}

/**
 * Turns an age in milliseconds into a Spanish label by whole minutes, hours and days, each cut
 * toward zero. Examples: 90,000 ms is 1 minute, "Hace 1 minuto"; 3,700,000 ms is 61 minutes and 1
 * hour, "Hace 1 hora"; 90,000,000 ms is 1,500 minutes, 25 hours and 1 day, "Hace 1 día". Any age
 * under a minute, negative ones included, gives "Ahora mismo".
 */
fun communityPostAgeLabel(ageMillis: Long): String {
    val age = (ageMillis / 60_000L)
    val hours = age / 60
    val days = hours / 24
    return when {
        age < 1 -> "Ahora mismo"
        age == 1L -> "Hace 1 minuto"
        // Reached only with 2 to 59 whole minutes, since smaller ages were handled above and hours
        // is still zero.
        hours == 0L -> "Hace $age minutos"
        hours == 1L -> "Hace 1 hora"
        days == 0L -> "Hace $hours horas"
        days == 1L -> "Hace 1 día"
        else -> "Hace $days días"
    }
}

/**
 * The key joins the system id and the game id with a colon. Elsewhere the system id is read back
 * with substringBefore(':'), and a library descriptor is matched to a CommunityGame by building
 * this key again and comparing.
 */
private fun GameDescriptor.communityGame() = CommunityGame(
    key = "$systemId:${id.value}",
    title = title,
)

/**
 * Holds the feed state for one identity. The query decides the feed: the default query is the
 * general feed, author gives a profile, game gives one game's posts and friendsOnly the friends
 * segment. Changing the query resets the states keyed on it and reloads through the effect on
 * query and refreshKey. A selected post replaces the list with its detail, and composer overlays
 * the publish modal.
 */
@Composable
private fun CommunityFeedView(
    community: Community,
    games: List<GameDescriptor>,
    gallery: GalleryOwner?,
    publishRequest: CommunityPublishRequest?,
    consume: () -> Unit,
    onMessages: () -> Unit,
    onGallery: () -> Unit,
    onFriends: () -> Unit,
    onEditProfile: () -> Unit,
    profileEditorOpen: Boolean,
    onChat: (ChatFriend) -> Unit,
    onBackChanged: ((() -> Unit)?) -> Unit,
    openProfileRequested: Boolean,
    onProfileRequestConsumed: () -> Unit,
) {
    var query by remember { mutableStateOf(CommunityQuery()) }
    // feed, error and loadingMore are keyed on the query, so each new query starts on the spinner
    // with no old posts, no old message and paging free.
    var feed by remember(query) { mutableStateOf<CommunityFeed?>(null) }
    var error by remember(query) { mutableStateOf<String?>(null) }
    // Bumped to force the feed to reload for the same query.
    var refreshKey by remember { mutableIntStateOf(0) }
    var filterText by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<CommunityPost?>(null) }
    var composer by remember { mutableStateOf<CommunityPublishRequest?>(null) }
    var loadingMore by remember(query) { mutableStateOf(false) }
    // hidden is not keyed on the query, so a post deleted here stays out of every feed this view
    // shows, reloads included, for as long as the view lives.
    var hidden by remember { mutableStateOf(emptySet<String>()) }
    val viewer by community.identity.collectAsState()
    val chat by community.chat.state.collectAsState()
    // following starts false for each author shown; it turns true once a friend request from this
    // header succeeds.
    var following by remember(query.author) { mutableStateOf(false) }
    var editingProfile by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // reset returns to the general feed with an empty search box; it is the back action while an
    // author or game filter is active.
    fun reset() {
        query = CommunityQuery()
        filterText = ""
    }

    // Opening an author or a game closes any open detail and replaces the other filter, keeping
    // only friendsOnly from the current query.
    fun openAuthor(profile: CommunityProfile) {
        selected = null
        query = query.copy(author = profile, game = null)
    }

    fun openGame(game: CommunityGame) {
        selected = null
        query = query.copy(author = null, game = game)
    }

    // Loads the viewer's own profile and shows its feed; the new query drops any game and the
    // friends-only setting.
    suspend fun showOwnProfile() {
        report({ query = CommunityQuery(author = community.profile()) }, { error = it })
    }

    // The featured game is fetched only for a profile feed while the profile editor is closed. It
    // is cleared to null at the start of each run, so it disappears when leaving a profile or
    // opening the editor, and a failed fetch leaves nothing shown.
    val featured by produceState<CommunityGame?>(null, community, query.author?.uid, profileEditorOpen) {
        value = null
        val uid = query.author?.uid
        if (uid != null && !profileEditorOpen) {
            report({ value = community.featuredGame(uid) }, {})
        }
    }

    // Once the profile editor closes, refresh the shown profile if it is the viewer's own.
    LaunchedEffect(profileEditorOpen) {
        // editingProfile records that the editor opened during this view's life, so the first
        // composition with the editor closed does nothing; only a close that follows an open
        // reloads the profile.
        if (profileEditorOpen) {
            editingProfile = true
        } else if (editingProfile) {
            editingProfile = false
            // The reload happens only when the shown author is the viewer, and it keeps the
            // query's other fields.
            if (query.author?.uid == viewer) {
                report({ query = query.copy(author = community.profile()) }, { error = it })
            }
        }
    }

    // A publish request from outside opens the composer and is consumed at once, so the parent can
    // clear it and a later request can open the composer again.
    LaunchedEffect(publishRequest) {
        if (publishRequest != null) {
            composer = publishRequest
            consume()
        }
    }

    // This effect is the only place the feed loads. Changing the query or bumping refreshKey
    // restarts it and cancels a load still running for the old keys.
    LaunchedEffect(query, refreshKey) {
        error = null
        report({ feed = community.feed(query) }, { error = it })
    }

    // A request from outside to show the viewer's own profile is handled once and reported as
    // consumed after the profile load finishes or fails.
    LaunchedEffect(openProfileRequested) {
        if (openProfileRequested) {
            showOwnProfile()
            onProfileRequestConsumed()
        }
    }

    // Back depends on depth. With a detail open it closes the detail; with an author or game
    // filter it resets to the general feed; on the general feed it is null, leaving back to the
    // host.
    val back: (() -> Unit)? = when {
        selected != null -> { { selected = null } }
        query.author == null && query.game == null -> null
        else -> ::reset
    }
    // Passes the current back action, or null, to PublishCommunityBack together with onBackChanged
    // on every composition.
    PublishCommunityBack(back, onBackChanged)

    val post = selected
    if (post != null) {
        key(post.id) {
            // requireNotNull cannot fail here: a selected post always makes back non-null through
            // the first branch above.
            CommunityPostDetail(
                community,
                post,
                requireNotNull(back),
                ::openAuthor,
                ::openGame,
                { refreshKey++ },
                viewer != null && post.author.uid == viewer,
                {
                    // Deleting from the detail hides the id, removes the post from the loaded page
                    // and closes the detail without a reload.
                    hidden = hidden + post.id
                    feed = feed?.let { current -> current.copy(posts = current.posts.filterNot { it.id == post.id }) }
                    selected = null
                },
            )
        }
        // Returning here keeps the list, the headers and the composer out of composition while a
        // post is open.
        return
    }

    val author = query.author
    val game = query.game
    // A profile counts as the viewer's own only when both the author uid and the viewer are known
    // and equal; a null uid never matches.
    val isOwnProfile = author?.uid != null && author.uid == viewer
    // The friend entry comes from the chat state's friend list by uid; it is null when the author
    // is not in that list or has no uid.
    val friend = author?.uid?.let { uid -> chat.friends.firstOrNull { it.uid == uid } }

    // Filtered views get the page gradient behind them; the general feed does not.
    Column(Modifier.fillMaxSize().then(if (back != null) Modifier.pageGradient() else Modifier)) {
        if (author != null) {
            // requireNotNull(back) cannot fail here either: with no selection and an author set,
            // back is reset.
            CommunityProfileHeader(
                community,
                author,
                isOwnProfile,
                friend,
                following,
                requireNotNull(back),
                onFriends,
                onEditProfile,
                onMessages,
                onChat,
                {
                    // A successful friend request marks the invite as sent, and the header then
                    // shows a disabled "Invitación enviada" action; the flag resets when another
                    // author is shown.
                    scope.launch {
                        report({
                            community.requestFriend(author)
                            following = true
                        }, { error = it })
                    }
                },
                { value ->
                    following = value
                    // After a block change the feed goes back to the spinner and reloads through
                    // refreshKey, because the query itself did not change.
                    feed = null
                    refreshKey++
                },
            )
        } else if (game != null) {
            CommunityHeader("Por juego", back)
        } else {
            CommunityHeader("Comunidad") {
                CommunityProfileButton({ scope.launch { showOwnProfile() } })
            }
        }

        // Posts hidden after deletion are filtered out of every page before display.
        val visiblePosts = (feed?.posts ?: emptyList()).filter { it.id !in hidden }

        LazyColumn(
            modifier = Modifier.weight(1f).gamepadLazyVerticalContent(),
            contentPadding = pageContentPadding(horizontal = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The featured game card heads the list only on a profile feed whose featured lookup
            // returned a game; activating it opens that game's feed.
            featured?.let { featuredGame ->
                item { CommunityFeaturedGameCard(featuredGame, games) { openGame(featuredGame) } }
            }
            // Without a profile this is the general feed, with filters and publishing; with one, the
            // profile header above takes their place and the own profile shows its gallery.
            if (author == null) {
                if (game == null) {
                    // The general feed shows the game search; choosing a match opens that game's
                    // feed and clears the search text. A game feed shows its banner in that place
                    // instead.
                    communityFeedSearchItem(games, filterText, { filterText = it }) { openGame(it); filterText = "" }
                } else {
                    item { CommunityGameBanner(community = community, game = game, games = games) }
                }
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(Modifier.communityCard(9.dp, communityInputColor()).padding(2.dp)) {
                            // The two segments set friendsOnly in the query, which resets and
                            // reloads the feed like any other query change.
                            CommunitySegment("Todos", !query.friendsOnly, onClick = { query = query.copy(friendsOnly = false) })
                            CommunitySegment("Amigos", query.friendsOnly, onClick = { query = query.copy(friendsOnly = true) })
                        }
                        // Publishing from here opens the composer with no initial image.
                        CommunityAction("Publicar", { composer = CommunityPublishRequest(null) }, icon = Res.drawable.ui_add, primary = true)
                    }
                }
            } else if (isOwnProfile) {
                // The viewer's own profile adds the gallery block; another author's profile shows
                // only the header and the posts.
                item { CommunityProfileGallery(gallery, games, onGallery) }
            }
            error?.let { message ->
                item {
                    LocalizedText(message, color = MaterialTheme.colorScheme.error)
                    // Bumping the key is the retry signal: the same query loads again.
                    CommunityAction("Reintentar", onClick = { refreshKey++ })
                }
            }
            // The spinner shows only while neither a page nor an error is present.
            if (feed == null && error == null) item { CircularProgressIndicator() }
            // The empty notice needs a loaded page with no visible posts, so a page whose posts
            // were all deleted here shows it too.
            if (feed != null && visiblePosts.isEmpty() && error == null) item { CommunitySubtitle("No hay publicaciones todavía.") }
            // Items are keyed by post id, which is why paging drops repeated ids before they reach
            // this list.
            items(visiblePosts, key = { it.id }) { item ->
                CommunityPostCard(
                    community,
                    item,
                    { selected = item },
                    { openAuthor(item.author) },
                    ::openGame,
                    viewer != null && item.author.uid == viewer,
                    {
                        // Deleting from a card hides it and removes it from the loaded page; the
                        // list is not reloaded.
                        hidden = hidden + item.id
                        feed = feed?.let { current -> current.copy(posts = current.posts.filterNot { it.id == item.id }) }
                    },
                )
            }
            // The "Ver más" item exists only while the loaded page carries a next-page value.
            feed?.let { current ->
                current.nextPage?.let { nextPage ->
                    item {
                        CommunityAction("Ver más", onClick = {
                            scope.launch {
                                // The check and the set happen before the coroutine first
                                // suspends, so a second click launched while a page loads finds
                                // the flag set and does nothing; the button is also disabled while
                                // it is set.
                                if (!loadingMore) {
                                    loadingMore = true
                                    // Appends to the feed shown when this item was composed and drops posts
                                    // whose id already appeared, so the keyed list never sees duplicate keys.
                                    runCatching { community.feed(query, nextPage) }.onSuccess { next ->
                                        feed = current.copy(posts = (current.posts + next.posts).distinctBy { it.id }, nextPage = next.nextPage)
                                    }.onFailure { error = "No se pudo cargar más contenido.\n${it.message.orEmpty()}" }
                                    // A failure keeps the current posts and shows its message in
                                    // the error item, a fixed notice followed by the exception's
                                    // message; since error is then set, neither the spinner nor
                                    // the empty notice shows. loadingMore is cleared after success
                                    // and failure.
                                    loadingMore = false
                                }
                            }
                        }, enabled = !loadingMore)
                    }
                }
            }
        }
    }

    composer?.let { request ->
        CommunityComposer(
            community,
            games,
            gallery,
            request.image,
            { composer = null },
            {
                // After publishing, the composer closes and the general feed is shown. Bumping
                // refreshKey makes the feed reload even when the new default query compares equal
                // to the one already shown, which alone would not restart the loading effect.
                composer = null
                query = CommunityQuery()
                refreshKey++
            },
        )
    }
}

// Profile header with back button, avatar, name, status, action buttons and the report,
// block and blocked-users dialogs.
@Composable
private fun CommunityProfileHeader(
    community: Community,
    profile: CommunityProfile,
    own: Boolean,
    friend: ChatFriend?,
    inviteSent: Boolean,
    back: () -> Unit,
    onFriends: () -> Unit,
    onEdit: () -> Unit,
    onMessages: () -> Unit,
    onChat: (ChatFriend) -> Unit,
    onInvite: () -> Unit,
    onBlockChanged: (Boolean) -> Unit,
) {
    // targetUid is set only for another user's profile that has a uid, and only when reports are
    // supported. It gates the report and block actions and their dialogs, and the blocked, report
    // and block states are keyed on it.
    val targetUid = profile.uid?.takeIf { !own && community.supportsReports }
    // blocked stays null until the lookup succeeds; while it is null the block action and the
    // block dialog are not shown, so a failed lookup leaves both hidden.
    var blocked by remember(targetUid) { mutableStateOf<Boolean?>(null) }
    var reportOpen by remember(targetUid) { mutableStateOf(false) }
    var blockOpen by remember(targetUid) { mutableStateOf(false) }
    var blockedListOpen by remember { mutableStateOf(false) }
    LaunchedEffect(community, targetUid) { targetUid?.let { report({ blocked = community.isUserBlocked(it) }, {}) } }
    // The avatar loads by URL and stays null when there is no URL or the load fails; the null
    // photo is then passed to CommunityInitial along with the name and avatar color.
    val photo = produceState<VideoScreen?>(null, profile.avatarUrl) {
        profile.avatarUrl?.let { report({ value = community.avatar(it) }, {}) }
    }
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            CommunityIconButton("Volver", Res.drawable.ui_back, back)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    CommunityInitial(profile.name, profile.avatarColor, photo.value, 44.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        LocalizedText(profile.name, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 29.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                        if (profile.status.isNotBlank()) CommunitySubtitle(profile.status)
                        if (friend != null && !own) LocalizedText("Amistad", color = NelkanoColors.primary, fontSize = 11.sp)
                    }
                }
                // Actions for another user: a friend gets message and groups; anyone else gets an
                // invite action that becomes a disabled notice once sent. Report and block follow
                // only when targetUid is set.
                if (!own) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    friend?.let {
                        CommunityAction("Mensaje", { onChat(it) }, primary = true)
                        CommunityAction("Ver grupos", onFriends)
                    } ?: CommunityAction(if (inviteSent) "Invitación enviada" else "Agregar amigo", if (inviteSent) ({}) else onInvite, primary = !inviteSent, enabled = !inviteSent)
                    targetUid?.let {
                        CommunityAction("Informar", onClick = { reportOpen = true })
                        // The label names what the dialog will do from the current state: unblock
                        // for a blocked user, block otherwise.
                        if (blocked != null) CommunityAction(if (blocked == true) "Desbloquear" else "Bloquear", onClick = { blockOpen = true })
                    }
                }
            }
        }
        if (own) {
            // On the viewer's own profile, the Friends action carries the social requests badge
            // and Messages the messages badge, with weights that give Edit profile the widest
            // share of the row.
            val social = localSocialNotificationCounts.current
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                CommunityAction("Editar perfil", onEdit, Modifier.weight(1.25f), Res.drawable.ui_rename, primary = true, compact = true)
                NotificationBadgeBox(social.requests, Modifier.weight(0.9f)) { CommunityAction("Amigos", onFriends, icon = Res.drawable.ui_friends, compact = true) }
                NotificationBadgeBox(social.messages, Modifier.weight(1.05f)) { CommunityAction("Mensajes", onMessages, icon = Res.drawable.ui_message, compact = true) }
            }
            // The blocked users list is offered only when reports are supported.
            if (community.supportsReports) CommunityAction("Usuarios bloqueados", { blockedListOpen = true }, compact = true)
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 8.dp), color = NelkanoColors.border)
    // The dialogs are composed after the divider, outside the header column; each needs targetUid
    // and its own open flag.
    targetUid?.takeIf { reportOpen }?.let { uid ->
        CommunityReportDialog(community, CommunityReportTarget(CommunityReportKind.USER, uid.toString())) { reportOpen = false }
    }
    targetUid?.takeIf { blockOpen }?.let { uid ->
        blocked?.let {
            // After a block or unblock, the local state takes the new value and onBlockChanged
            // tells the feed, which clears and reloads its posts.
            CommunityBlockDialog(community, uid, profile.name, it, { blockOpen = false }) { now -> blocked = now; onBlockChanged(now) }
        }
    }
    if (blockedListOpen) {
        // Closing the list clears the flag; its other callback reports onBlockChanged(false) to
        // the feed, which reloads.
        CommunityBlockedUsersDialog(community, { blockedListOpen = false }) { onBlockChanged(false) }
    }
}

// Card that highlights the featured game of the community screen; tapping it calls onOpen.
@Composable
private fun CommunityFeaturedGameCard(game: CommunityGame, games: List<GameDescriptor>, onOpen: () -> Unit) {
    // The descriptor is found by building each library game's key again and comparing; a game
    // outside the library has no descriptor and so no artwork.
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
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LocalizedText(game.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)

                val systemNames = LocalGameSystemNames.current
                // The system name comes from the descriptor when one is found, otherwise from the
                // part of the key before ':'; with no entry in the name table no subtitle is
                // drawn.
                systemNames[ descriptor?.systemId ?: game.key.substringBefore(':') ]?.let { CommunitySubtitle(it) }
            }
        }
    }
}

/**
 * Runs a suspend operation and turns any Exception into a message for onError, with a fixed
 * Spanish fallback when the exception has no message. Cancellation is rethrown, so a cancelled
 * effect or scope stops instead of showing an error. After an error the function returns normally,
 * so callers go on to their finally blocks and following statements.
 */
internal suspend fun report(operation: suspend () -> Unit, onError: (String) -> Unit) {
    try {
        operation()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Comprueba la conexión y vuelve a intentarlo.")
    }
}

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
    selectedImageState: MutableState<Pair<GalleryImage, VideoScreen>?>,
    selectedGameState: MutableState<CommunityGame?>,
    gameMenuOpenState: MutableState<Boolean>,
    audienceState: MutableState<CommunityAudience>,
    errorState: MutableState<String?>,
    publishingState: MutableState<Boolean>,
) {
    // The holders are read and written through delegated properties; writes land in the composer's
    // state, where the picker and the publish task see them.
    var text by textState
    var galleryRequested by galleryRequestedState
    var selectedImage by selectedImageState
    val selectedGame by selectedGameState
    var gameMenuOpen by gameMenuOpenState
    var audience by audienceState
    var error by errorState
    var publishing by publishingState

    LocalizedText("Texto de la publicación", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    CommunityInput(
        value = text,
        onChange = { text = it },
        placeholder = "¿Qué quieres compartir?",
        modifier = Modifier.fillMaxWidth(),
        lines = 2,
    )

    // The gallery action only sets the picking flag; the enclosing composer shows the picker.
    if (galleryOwner != null) {
        LocalizedText("Imagen", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        CommunityAction("Galería de Nelkano", { galleryRequested = true }, Modifier.fillMaxWidth(), Res.drawable.ui_artwork)
    }

    // Vista previa de la imagen elegida de la galería.
    selectedImage?.let { (image, capture) ->
        Row(
            Modifier.fillMaxWidth().communityCard(radius = 9.dp, color = communityInputColor()).padding(5.dp),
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
                games.firstOrNull { it.id == image.gameId }?.let { LocalizedText(it.title, fontWeight = FontWeight.SemiBold, fontSize = 12.sp) }
                CommunitySubtitle("Captura de Nelkano")
            }
            // Removing the image keeps whatever game the attachment had chosen.
            CommunityIconButton("Quitar imagen", Res.drawable.ui_close, { selectedImage = null }, size = 24.dp)
        }
    }

    LocalizedText("Juego", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 33.dp)
                .communityCard(radius = 8.dp, color = communityInputColor())
                .gamepadFocus(onActivate = { gameMenuOpen = true })
                .clickable(role = Role.Button) { gameMenuOpen = true }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is the resolved title of the selected game, that game's own title until it
            // resolves, or the "no game" text when none is selected.
            LocalizedText(
                communityGameTitle(community, selectedGame) ?: "Sin asociar un juego",
                Modifier.weight(1f),
                fontSize = 13.sp,
            )
            InterfaceIcon(Res.drawable.ui_down, null, Modifier.size(13.dp), NelkanoColors.muted)
        }
        // The menu reads and writes the same holders as the rest of the form, so a choice shows at
        // once in the row above.
        GamepadDropdownMenu(
            expanded = gameMenuOpen,
            onDismissRequest = { gameMenuOpen = false },
        ) {
            // Picking an entry sets the game and closes the menu.
            PostGameDropdown(games, selectedGameState, gameMenuOpenState)
        }
    }

    LocalizedText("Quién puede verla", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    // The audience is a two-way radio choice; FRIENDS carries an icon and EVERYONE does not.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        CommunityAudienceChoice("Amigos", audience == CommunityAudience.FRIENDS, Res.drawable.ui_friends) { audience = CommunityAudience.FRIENDS }
        CommunityAudienceChoice("Todos", audience == CommunityAudience.EVERYONE, null) { audience = CommunityAudience.EVERYONE }
    }

    error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
    // Publishing needs some non-blank text or an attached image, so an image-only post is allowed.
    CommunityAction(
        "Publicar",
        {
            // publishing is set before the launch, so the button disables on the same frame, and
            // the previous error is cleared before the task runs.
            publishing = true
            error = null
            scope.launch {
                // The task clears the in-flight flag after both success and failure, so the button
                // re-enables either way; a failure (a capture no longer available included) shows
                // its message.
                communityPublishTask(
                    publishingState, community, onPublish, selectedImageState, galleryOwner,
                    textState, audienceState, selectedGameState, errorState,
                )
            }
        },
        Modifier.fillMaxWidth(),
        primary = true,
        enabled = !publishing && (text.isNotBlank() || selectedImage != null),
    )
}

/**
 * Gives a display title for a game: the game's own title at once, then the label from
 * community.gameLabel once it arrives. A failure keeps the game's own title and a null game gives
 * null. The producer restarts when the community or the game changes.
 */
@Composable
private fun communityGameTitle(community: Community, game: CommunityGame?): String? =
    produceState(initialValue = game?.title, community, game) {
        value = game?.title
        if (game != null) {
            report({ value = community.gameLabel(game).title }) { }
        }
    }.value

// Menu entries for picking the game a post belongs to; choosing one closes the menu.
@Composable private fun ColumnScope.PostGameDropdown(
    games: List<GameDescriptor>,
    currentGame: MutableState<CommunityGame?>,
    menuOpen: MutableState<Boolean>
) {
    // The first entry clears the game and is marked selected when no game is set.
    GamepadDropdownMenuItem(
        text = {
            LocalizedText(
                "Sin asociar un juego",
                fontSize = 11.sp
            )
        },
        onClick = {
            currentGame.value = null
            menuOpen.value = false
        },
        selected = currentGame.value == null
    )
    // Each library game is offered by title; an entry is marked selected when its freshly built
    // CommunityGame equals the current one.
    games.forEach { game ->
        GamepadDropdownMenuItem(
            text = {
                LocalizedText(game.title)
            },
            onClick = {
                currentGame.value = game.communityGame()
                menuOpen.value = false
            },
            selected = game.communityGame() == currentGame.value
        )
    }
}

/**
 * Draws a radio-style chip: selectable with the RadioButton role, a tinted background when
 * selected, and a ring that holds a filled dot when selected. Focus activation and click both call
 * onChoose.
 */
@Composable private fun CommunityAudienceChoice(label: String, selected: Boolean, icon: DrawableResource?, onChoose: () -> Unit) {
    Row(
        modifier = Modifier
            .heightIn(min = 30.dp)
            .communityCard(radius = 9.dp, color = if (selected) NelkanoColors.primarySoft else NelkanoColors.surfaceSoft)
            .gamepadFocus(onActivate = onChoose)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onChoose)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val shape = SkinShape(8.dp)
        Box(
            Modifier
                .size(12.dp)
                .border(1.dp, if (selected) NelkanoColors.primary else NelkanoColors.muted, shape),
            contentAlignment = Alignment.Center
        ) {
            if (selected) Box(Modifier.size(6.dp).background(NelkanoColors.primary, shape))
        }
        icon?.let { InterfaceIcon(it, null, Modifier.size(13.dp), NelkanoColors.text) }
        LocalizedText(label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

// The feed's search box: up to five library games whose title matches open that game's feed.
private fun LazyListScope.communityFeedSearchItem(
    games: List<GameDescriptor>,
    searchText: String,
    onSearchText: (String) -> Unit,
    onGame: (CommunityGame) -> Unit,
) {
    // The search box and its matches form a single lazy item.
    item {
        CommunityInput(
            value = searchText,
            onChange = onSearchText,
            placeholder = "Buscar por juego",
            modifier = Modifier.fillMaxWidth(),
            icon = Res.drawable.ui_search,
        )
        if (searchText.isNotBlank()) {
            // Matching is a case-insensitive substring test on the trimmed text, keeping the first
            // five matches in library order; for "  zel " the test uses "zel". Blank text shows
            // neither matches nor the empty notice.
            val matches = games
                .filter { it.title.contains(searchText.trim(), ignoreCase = true) }
                .take(5)
            if (matches.isEmpty()) {
                CommunitySubtitle("Ningún juego coincide.", Modifier.padding(top = 4.dp))
            }
            matches.forEach { descriptor ->
                CommunityAction(
                    label = descriptor.title,
                    onClick = { onGame(descriptor.communityGame()) },
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Shows the banner above a game feed: artwork from a saved cover or the descriptor, the resolved
 * title, and the system name when known.
 */
@Composable private fun CommunityGameBanner(community: Community, game: CommunityGame, games: List<GameDescriptor>) {
    val gameName = communityGameTitle(community, game)
    val descriptor = games.firstOrNull { it.communityGame().key == game.key }
    // A saved cover replaces the descriptor's own artwork.
    val artwork = descriptor?.let { LocalSavedArtwork.current[it.id.value + ":cover"] ?: it.artwork }
    Row(Modifier.fillMaxWidth().communityCard(11.dp, NelkanoColors.surfaceSoft).padding(7.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        GameArtwork(0, Modifier.size(width = 56.dp, height = 44.dp).clip(SkinShape(6.dp)), artwork)
        Column(Modifier.weight(1f)) {
            LocalizedText(gameName ?: "", maxLines = 2, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Without a descriptor the system id is the prefix of the game key.
            LocalGameSystemNames.current[descriptor?.systemId ?: game.key.substringBefore(':')]?.let { CommunitySubtitle(it) }
        }
    }
}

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
    // Captures start as an empty list and the producer restarts when the gallery or the library
    // changes; with no gallery owner nothing is requested, and failures are ignored.
    val captures by produceState(emptyList<GalleryImage>(), gallery, games) {
        if (gallery != null) {
            report({ loadGalleryCaptures(gallery, games) }, {})
        }
    }
    // The heading row with its link to the full gallery always shows, even with no gallery owner.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            InterfaceIcon(Res.drawable.ui_artwork, null, Modifier.size(13.dp), NelkanoColors.primary)
            Spacer(Modifier.width(5.dp))
            LocalizedText("Galería", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            CommunityAction("Ver galería", onGallery)
        }
        // The thumbnail row appears only with a gallery owner and a non-empty capture list.
        if (gallery != null && captures.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                captures.forEach { capture ->
                    val frame by produceState<VideoScreen?>(null, capture.key) {
                        report({ loadGalleryThumbnail(gallery, capture) }, {})
                    }
                    // Each capture has its own frame state keyed by capture.key, and a capture is
                    // drawn only once its frame is non-null; each tile takes an equal share of the
                    // row and opens the full gallery.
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
