/*
 * Helpers for the community screens. They read and write Compose `MutableState` holders for the
 * feed query, the open post, the loaded feed, dialog flags and busy flags, so a UI callback
 * changes what the screen shows by writing one of these holders. Suspend work such as loading or
 * saving the featured game, posting a comment or loading the own profile runs in a coroutine
 * inside `report`, and the second lambda given to `report` takes a `String` that ends up in an
 * error or message state. Busy and sending flags are set before such work and cleared after
 * `report` returns, and callers check them to avoid starting a second request. The navigation
 * helpers clear the open post and then replace the whole query, and the deletion helpers remove
 * posts from the loaded feed in place.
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
import com.pelririo.nelkano.application.CommunityPublishResult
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
import org.jetbrains.compose.resources.DrawableResource

/** Resets the feed query and the filter text to their defaults. */
internal fun reset(
    query: MutableState<CommunityQuery>,
    filterText: MutableState<String>,
) {
    // The query is replaced with a freshly built `CommunityQuery()` rather than edited, so every
    // field it held goes back to its constructor default, and the filter text is emptied along
    // with it.
    setQuery(query, CommunityQuery())
    setFilterText(filterText, "")
}

/** Navigates to a post's author profile, hiding an open post detail. */
internal fun openAuthor(
    post: MutableState<CommunityPost?>,
    query: MutableState<CommunityQuery>,
    profile: CommunityProfile,
) {
    // A profile with an empty id returns before either write, so an open post stays open and the
    // current query is kept.
    if (profile.id.isEmpty()) return
    // The detail is cleared so that the author's feed is what the screen shows next.
    setPost(post, null)
    // The new query is built with only `profile` set, so a game filter from the previous query is
    // not carried over.
    setQuery(query, CommunityQuery(profile = profile))
}

/** Navigates to one game's feed, hiding an open post detail. */
internal fun openGame(
    post: MutableState<CommunityPost?>,
    query: MutableState<CommunityQuery>,
    game: CommunityGame,
) {
    // Unlike `openAuthor`, there is no guard here, so any game replaces the query.
    setPost(post, null)
    setQuery(query, CommunityQuery(game = game))
}

/** Switches the feed to the user's own profile; failures are written to the error text. */
internal suspend fun showOwnProfile(
    community: Community,
    query: MutableState<CommunityQuery>,
    errorText: MutableState<String>,
) {
    // `community.profile()` runs inside `report`. If it fails, `setQuery` is never reached, so the
    // current feed stays as it is and the message goes to `errorText`.
    report({ setQuery(query, CommunityQuery(profile = community.profile())) }) { setText(errorText, it) }
}

/**
 * Adds one lazy-list item with the featured game card. Tapping the card goes through `openGame`,
 * which closes any open post in `gameState` and switches `queryState` to that game.
 */
private fun LazyListScope.communityFeaturedItem(
  featured: CommunityGame,
  games: List<GameDescriptor>,
  gameState: MutableState<CommunityPost?>,
  queryState: MutableState<CommunityQuery>,
) {
  item {
    CommunityFeaturedGameCard(featured, games) {
      openGame(gameState, queryState, featured)
    }
  }
}

/**
 * Starts a coroutine that runs one feed action against the query that was current when this was
 * called, passing the query holder along so the action can update it.
 */
private fun CoroutineScope.launchFeedAction(
  query: MutableState<CommunityQuery>,
  postState: MutableState<CommunityPost>,
  community: Community,
  featuredGame: String?,
  feed: CommunityFeed,
  communitySearch: MutableState<String>,
  lowStock: MutableState<Boolean>,
) {
  // The query is captured when the action starts, not when the coroutine runs.
  val currentQuery = feedQuery(query)
  launch {
    // `communityFeedAction` returns a function, and the trailing `()` runs it inside this
    // coroutine.
    communityFeedAction(
      postState = postState,
      community = community,
      query = currentQuery,
      featuredGame = featuredGame,
      feed = feed,
      communityQueryState = query,
      communitySearch = communitySearch,
      clearAsksMissingBundles = lowStock,
    )()
  }
}

// Action buttons of the community profile header; report and block actions only appear when `me` is set.
@Composable private fun FlowRowScope.profileActions(profile: CommunityProfile, me: Int?, friend: ChatFriend?, requestAlreadySent: Boolean, isBlocked: Boolean?, onOpenChat: (ChatFriend) -> Unit, onOpenFriends: () -> Unit, onSendRequest: () -> Unit, onSetReportOpen: (Boolean) -> Unit, onSetBlockOpen: (Boolean) -> Unit) {
    // Only `isBlocked == true` shows the blocked subtitle. When it is null (unknown), the code
    // falls through to the friend checks, so unknown block status still shows chat or request
    // actions.
    if (isBlocked == true) CommunitySubtitle("Usuario bloqueado")
    else if (friend != null) {
        // A friend gets chat and friends-list actions instead of a request button.
        CommunityAction("Enviar mensaje", { onOpenChat(friend) }, painter = Res.drawable.ui_message, primary = true)
        CommunityAction("Amigos", onOpenFriends, painter = Res.drawable.ui_friends)
    } else if (profile.uid != null) {
        CommunityAction(
            if (requestAlreadySent) "Solicitud enviada" else "A\u00f1adir amigo",
            onSendRequest,
            painter = if (requestAlreadySent) Res.drawable.ui_check else Res.drawable.ui_add,
            primary = true,
            enabled = !requestAlreadySent,
        )
    }
    // Report and block do not depend on the friend branch above, so they appear next to chat
    // actions and also for a blocked user.
    if (me != null) {
        CommunityAction("Denunciar usuario", { onSetReportOpen(true)}, danger = true)
        // The block toggle appears only when the block status is known. Both labels open the same
        // dialog through `onSetBlockOpen(true)`, and the label follows the current status.
        if (isBlocked != null) CommunityAction(
            if (isBlocked) "Desbloquear usuario" else "Bloquear usuario",
            { onSetBlockOpen(true) },
            danger = true,
        )
    }
}

// Stores the new blocked state before passing it on to the listener.
private fun MutableState<Boolean?>.setBlocked(value: Boolean, event: (Boolean) -> Unit) { this.value = value; event(value) }

// Loads the community's featured game for the given uid, lets the user pick another one
// from a dropdown and shows any error below it.
@Composable
fun CommunityFeaturedGameEditor(
    community: Community,
    uid: Int,
    games: List<GameDescriptor>
) {
    val expanded = remember { mutableStateOf(false) }
    // Keyed on `uid`, so a different uid starts from a null selection instead of showing the
    // previous user's featured game.
    val selectedGame = remember(uid) { mutableStateOf<CommunityGame?>(null) }
    // Starts true, so the selector stays disabled until the load below finishes.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The effect restarts whenever `uid` changes. A restart cancels a load that is still running
    // for the old uid.
    LaunchedEffect(uid) {
        report(
            { selectedGame.value = community.featuredGame(uid) },
            { error.value = it }
        )
        // Runs once `report` returns, whether the load succeeded or wrote an error, so the
        // selector becomes usable again either way.
        busy.value = false
    }
    LocalizedText(
        text = "Juego destacado",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
    Box(Modifier.fillMaxWidth()) {
        // With no selection, the title falls back to the prompt text. `enabled` keeps the menu
        // from opening while a load or save is running.
        CommunityAction(
            title = selectedGame.value?.title ?: "Elegir juego destacado",
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        )
        // The menu lists a null entry first, which shows "Quitar destacado" and saves a null
        // appId, followed by every game. Games that are not installed appear disabled. The
        // selected mark compares appIds, so with nothing selected the null entry is marked,
        // because both sides are null.
        GamepadDropdownMenu(
            expanded = expanded.value,
            onDismiss = { expanded.value = false }
        ) {
            (listOf(null) + games).forEach { game ->
                GamepadDropdownMenuItem(
                    text = game?.title ?: "Quitar destacado",
                    onClick = {
                        expanded.value = false
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // The selection takes whatever `setFeaturedGame` returns, not the
                            // picked game itself. On failure, the previous selection stays and the
                            // message is shown below.
                            report({ selectedGame.value = community.setFeaturedGame(game?.appId) }, { error.value = it })
                            // `busy` and `error` were already set in the click handler before
                            // launch, so the button turns disabled as soon as a game is picked.
                            // `busy` is cleared here once `report` returns.
                            busy.value = false
                        }
                    },
                    enabled = game == null || game.installed,
                    selected = selectedGame.value?.appId == game?.appId
                )
            }
        }
    }
    // The error is shown only while it is non-null. A new pick clears it before saving.
    error.value?.let {
        LocalizedText(
            text = it,
            color = MaterialTheme.colorScheme.error
        )
    }
}

// Closes the menu, then saves the chosen featured game in the background while
// tracking the busy flag and routing failures into the error state.
private fun selectFeaturedGame(
    scope: CoroutineScope,
    menuExpanded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    community: Community,
    selectedFeaturedGame: MutableState<CommunityGame?>,
    game: CommunityGame?,
) {
    // The menu closes right away, before the save coroutine starts.
    menuExpanded.value = false
    scope.launch {
        busy.value = true
        error.value = null
        // The selection changes only after `setFeaturedGame` returns without failing, so a failed
        // save leaves the old selection. Passing null clears it.
        report(
            operation = {
                community.setFeaturedGame(game)
                selectedFeaturedGame.value = game
            },
            onError = { error.value = it },
        )
        // Cleared after `report` returns, whether the save succeeded or not.
        busy.value = false
    }
}

/**
 * Builds the featured-game menu entries: a "None" entry only while a game is selected, then one
 * entry per catalog descriptor. Each entry goes through `selectFeaturedGame`, and "None" passes
 * null.
 */
@Composable
private fun ColumnScope.featuredGameMenuItems(
    scope: CoroutineScope,
    community: Community,
    selectedFeaturedGame: MutableState<CommunityGame?>,
    catalogGames: List<GameDescriptor>,
    menuExpanded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (selectedFeaturedGame.value != null) {
        // The lambda is remembered, so the same instance is passed across recompositions while the
        // scope, community and selection holder stay the same.
        val onClick = remember(scope, community, selectedFeaturedGame) {
            { selectFeaturedGame(scope, menuExpanded, busy, error, community, selectedFeaturedGame, null) }
        }
        GamepadDropdownMenuItem(
            text = { LocalizedText("None") },
            onClick = onClick
        )
    }
    catalogGames.forEach { descriptor ->
        val game = descriptor.communityGame()
        // Items are matched by `key` after converting the descriptor with `communityGame()`. For
        // example, if the selected game's key equals this converted game's key, the item is marked
        // selected.
        val isSelected = selectedFeaturedGame.value?.key == game.key
        // `game` is one of the remember keys, so each item keeps a handler bound to its own game.
        val onClick = remember(scope, community, selectedFeaturedGame, game) {
            { selectFeaturedGame(scope, menuExpanded, busy, error, community, selectedFeaturedGame, game) }
        }
        GamepadDropdownMenuItem(
            text = { LocalizedText(descriptor.title) },
            onClick = onClick,
            isSelected = isSelected
        )
    }
}

/**
 * These accessors only read or write `.value`. Reading through them inside a composable subscribes
 * to the state, just as direct access does.
 */
private fun reactionOf(state: MutableState<CommunityReaction>) = state.value

private fun textOf(state: MutableState<String>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun isSubmitting(state: MutableState<Boolean>) = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isMenuOpen(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isConfirmOpen(state: MutableState<Boolean>) = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isReportOpen(state: MutableState<Boolean>) = state.value

private fun setReportOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSending(state: MutableState<Boolean>) = state.value

private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun ColumnScope.DeleteOrReportItem(
    menuOpen: MutableState<Boolean>,
    canDelete: Boolean,
    confirmOpen: MutableState<Boolean>,
    reportOpen: MutableState<Boolean>
) {
    // One menu item serves both cases. It closes the menu, then opens the delete confirmation when
    // `canDelete` is true, otherwise the report dialog. Only one of the two dialogs is opened.
    val onClick = remember(menuOpen, canDelete, confirmOpen, reportOpen) {
        {
            setMenuOpen(menuOpen, false)
            if (canDelete) setConfirmOpen(confirmOpen, true) else setReportOpen(reportOpen, true)
        }
    }
    GamepadDropdownMenuItem(
        text = { LocalizedText(if (canDelete) "Eliminar publicación" else "Denunciar publicación") },
        onClick = onClick
    )
}

private fun onReactionChange(
    scope: kotlinx.coroutines.CoroutineScope,
    reactionBusy: MutableState<Boolean>,
    deletingPost: MutableState<Boolean>,
    community: Community,
    post: CommunityPost,
    currentReaction: MutableState<CommunityReaction>,
    reactionCounts: MutableState<Map<CommunityReaction, Int>>
) {
    // Taps are ignored while a reaction change is running or the post is being deleted. Only
    // otherwise is `changeReaction` launched.
    if (isBusy(reactionBusy) || isSubmitting(deletingPost)) return
    scope.launch { changeReaction(reactionBusy, community, post, currentReaction, reactionCounts) }
}

@Composable
private fun CancelButton(confirmOpen: MutableState<Boolean>) {
    // Cancelling only closes the confirmation and starts nothing.
    val onClick = remember(confirmOpen) { { setConfirmOpen(confirmOpen, false) } }
    GamepadTextButton(onClick = onClick) { cancelLabel() }
}

@Composable
private fun ConfirmButton(
    confirmOpen: MutableState<Boolean>,
    deletingPost: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    statusMessage: MutableState<String>,
    community: Community,
    post: CommunityPost,
    onBack: () -> Unit
) {
    // The dialog closes first. A delete is launched only when `deletingPost` is false, so
    // confirming again while a delete is running does not start a second one. `onBack` is handed
    // to `deletePost`.
    val onClick = remember(confirmOpen, deletingPost, scope, statusMessage, community, post, onBack) {
        {
            setConfirmOpen(confirmOpen, false)
            if (!isSending(deletingPost)) {
                scope.launch { deletePost(deletingPost, statusMessage, community, post, onBack) }
            }
        }
    }
    GamepadTextButton(onClick = onClick) { confirmLabel() }
}

/**
 * Plain readers and writers of the post detail state, with no checks of their own.
 */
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
 * Opens the author by the profile id of the post's author.
 */
private fun openPostAuthor(onOpenAuthor: (String) -> Unit, post: CommunityPost) {
    // Passes the author's id as it is. Unlike `openAuthor`, nothing here checks for an empty id.
    onOpenAuthor(post.author.id)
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
    scope.launch {
        // Set inside the coroutine, before any network call starts.
        setPostDetailSending(sending, true)
        try {
            // The body is trimmed before publishing. The draft is cleared only after
            // `publishComment` returns, so a failed publish keeps the typed text. The comments are
            // then reloaded, and `onCommented` runs only after that reload. If the reload fails,
            // the draft is already empty and `onCommented` is not called.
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
            // Inside `finally`, so the sending flag is reset even when `report` throws or the
            // coroutine is cancelled.
            setPostDetailSending(sending, false)
        }
    }
}

/**
 * Plain readers and writers of the composer state, with no checks of their own.
 */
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

/**
 * Plain accessors for the screen's state holders. The `set*` functions they pair with receive the
 * new value.
 */
internal fun getQuery(state: MutableState<CommunityQuery>) = state.value

internal fun getFeed(state: MutableState<CommunityFeed?>) = state.value

internal fun getText(state: MutableState<String>) = state.value

internal fun getCount(state: MutableIntState) = state.intValue

internal fun getFilterText(state: MutableState<String>) = state.value

internal fun getPost(state: MutableState<CommunityPost?>) = state.value

internal fun getPublishRequest(state: MutableState<CommunityPublishRequest>) =
    state.value

internal fun getFlag(state: MutableState<Boolean>) = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getIds(state: MutableState<Set<String>>) = state.value

internal fun getDialogOpen(state: MutableState<Boolean>) = state.value

internal fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getBusy(state: MutableState<Boolean>) = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Removes a deleted post from the tracking set, the loaded feed, and an open detail. */
internal fun postDeleted(
    ids: MutableState<Set<String>>,
    feed: MutableState<CommunityFeed?>,
    postState: MutableState<CommunityPost?>,
    post: CommunityPost,
) {
    // Adding the id to a set means deleting the same post twice leaves a single entry.
    setIds(ids, getIds(ids) + post.id)
    // The feed is rebuilt without posts that have this id. A feed that is not loaded yet stays
    // null.
    setFeed(feed, getFeed(feed)?.let { current ->
        current.copy(posts = current.posts.filterNot { item -> item.id == post.id })
    })

    // The open detail is closed only when it shows the deleted post. A different open post stays.
    if (getPost(postState)?.id == post.id) setPost(postState, null)
}

/**
 * Closes the dialog; when the action succeeded for a profile with a uid, drops that
 * author's posts from the loaded feed. Always bumps the counter afterwards.
 */
internal fun authorActionDone(
    profile: CommunityProfile,
    dialogOpen: MutableState<Boolean>,
    feed: MutableState<CommunityFeed?>,
    count: MutableIntState,
    done: Boolean,
) {
    // The dialog closes whether or not the action succeeded.
    setDialogOpen(dialogOpen, false)
    // Posts are dropped by author uid, and only on success. A profile without a uid leaves the
    // feed untouched even when `done` is true. For example, a feed of 5 posts with 2 by that uid
    // keeps 3.
    if (done && profile.uid != null) {
        setFeed(feed, getFeed(feed)?.let { current ->
            current.copy(posts = current.posts.filterNot { item -> item.author.uid == profile.uid })
        })
    }
    // The counter goes up on every call, including failures and uid-less profiles.
    setCount(count, getCount(count) + 1)
}
