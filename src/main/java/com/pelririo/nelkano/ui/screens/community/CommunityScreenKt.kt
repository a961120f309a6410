package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityQuery
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.gamepadLazyVerticalContent
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.components.pageGradient
import kotlinx.coroutines.launch

@Composable
private fun CommunityFeedView(
    community: Community,
    games: List<GameDescriptor>,
    gallery: GalleryOwner,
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
    // Keyed on the query, so a new query starts with no feed and no error until its load finishes.
    var feed by remember(query) { mutableStateOf<CommunityFeed?>(null) }
    var error by remember(query) { mutableStateOf<String?>(null) }
    // Bumped to force the feed to reload for the same query.
    var refreshKey by remember { mutableIntStateOf(0) }
    var filterText by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<CommunityPost?>(null) }
    var composer by remember { mutableStateOf<CommunityPublishRequest?>(null) }
    var loadingMore by remember(query) { mutableStateOf(false) }
    var hidden by remember { mutableStateOf(emptySet<String>()) }
    val viewer by community.identity.collectAsState()
    val chat by community.chat.state.collectAsState()
    // Reset to false whenever the shown author changes; only the header's callback sets it again.
    var following by remember(query.author) { mutableStateOf(false) }
    var editingProfile by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun reset() {
        query = CommunityQuery()
        filterText = ""
    }

    fun openAuthor(profile: CommunityProfile) {
        selected = null
        query = query.copy(author = profile, game = null)
    }

    fun openGame(game: CommunityGame) {
        selected = null
        query = query.copy(author = null, game = game)
    }

    suspend fun showOwnProfile() {
        report({ query = CommunityQuery(author = community.ownProfile()) }, { error = it })
    }

    // Restarts when the author uid or editor state changes; cleared first so a previous author's
    // featured game never shows for the next one, and not fetched while the profile editor is
    // open.
    val featured by produceState<CommunityGame?>(null, community, query.author?.uid, profileEditorOpen) {
        value = null
        val uid = query.author?.uid
        if (uid != null && !profileEditorOpen) {
            report({ value = community.featuredGame(uid) }, {})
        }
    }

    // Once the profile editor closes, refresh the shown profile if it is the viewer's own.
    LaunchedEffect(profileEditorOpen) {
        if (profileEditorOpen) {
            // Remembers that the editor was open so the close branch runs only after a real open,
            // not on first composition with false.
            editingProfile = true
        } else if (editingProfile) {
            editingProfile = false
            // Reloads only when the shown profile is the viewer's own; a null author uid with a
            // null viewer also matches.
            if (query.author?.uid == viewer) {
                report({ query = query.copy(author = community.ownProfile()) }, { error = it })
            }
        }
    }

    LaunchedEffect(publishRequest) {
        if (publishRequest != null) {
            composer = publishRequest
            // The request is copied into local state before being consumed, so the composer stays
            // open after the parent clears it.
            consume()
        }
    }

    // Runs for every query change and every refreshKey bump, so the same query can be reloaded.
    LaunchedEffect(query, refreshKey) {
        error = null
        report({ feed = community.feed(query) }, { error = it })
    }

    LaunchedEffect(openProfileRequested) {
        if (openProfileRequested) {
            showOwnProfile()
            // Consumed only after the profile load finishes or fails, so the request flag stays
            // set meanwhile.
            onProfileRequestConsumed()
        }
    }

    // Posts first, then author or game filters; the unfiltered feed has no back action.
    val back: (() -> Unit)? = when {
        selected != null -> { { selected = null } }
        query.author == null && query.game == null -> null
        else -> ::reset
    }
    PublishCommunityBack(back, onBackChanged)

    val post = selected
    if (post != null) {
        // Keyed by post id so the detail's remembered state is dropped when a different post is
        // opened.
        key(post.id) {
            CommunityPostDetail(
                community,
                post,
                requireNotNull(back),
                ::openAuthor,
                ::openGame,
                { refreshKey++ },
                viewer != null && post.author.uid == viewer,
                {
                    // Hidden ids persist across queries, so a removed post stays out of later
                    // feeds until this screen leaves composition.
                    hidden = hidden + post.id
                    feed = feed?.let { current -> current.copy(posts = current.posts.filterNot { it.id == post.id }) }
                    selected = null
                },
            )
        }
        // The detail replaces the whole list; the composer below is not shown while a post is
        // open.
        return
    }

    val author = query.author
    val game = query.game
    // Requires a non-null uid so a null viewer never counts as owning a profile with no uid.
    val isOwnProfile = author?.uid != null && author.uid == viewer
    val friend = author?.uid?.let { uid -> chat.friends.firstOrNull { it.uid == uid } }

    Column(Modifier.fillMaxSize().then(if (back != null) Modifier.pageGradient() else Modifier)) {
        if (author != null) {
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
                    scope.launch {
                        report({ following = community.toggleFollow(author) }, { error = it })
                    }
                },
                { value ->
                    following = value
                    // Clearing the feed before bumping the key hides stale posts while they
                    // reload.
                    feed = null
                    refreshKey++
                },
            )
        } else if (game != null) {
            // Only filtered views use the gradient background and a back action.
            CommunityHeader("Por juego", back)
        } else {
            CommunityHeader("Comunidad") {
                CommunityProfileButton({ scope.launch { showOwnProfile() } })
            }
        }

        val visiblePosts = (feed?.posts ?: emptyList()).filter { it.id !in hidden }

        LazyColumn(
            modifier = Modifier.weight(1f).gamepadLazyVerticalContent(),
            contentPadding = pageContentPadding(horizontal = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            featured?.let { featuredGame ->
                item { CommunityFeaturedGame(featuredGame, ::openGame) }
            }
            items(visiblePosts, key = { it.id }) { item ->
                CommunityPostCard(community, item, { selected = item }, ::openAuthor, ::openGame)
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
                composer = null
                // After publishing, returns to the unfiltered feed; the key bump reloads it even
                // when the query was already the default.
                query = CommunityQuery()
                refreshKey++
            },
        )
    }
}
