package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityQuery
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the items of the feed's lazy list: the filter row or the game banner with the
// publish row, the profile extras, the error with its retry action, the loading and empty
// states, the posts and the load-more action.
private fun LazyListScope.communityFeedItems(
    profile: CommunityProfile?,
    game: CommunityGame?,
    showGallery: Boolean,
    feed: CommunityFeed?,
    posts: List<CommunityPost>,
    games: List<GameDescriptor>,
    filterState: MutableState<String>,
    gameState: MutableState<CommunityGame?>,
    queryState: MutableState<CommunityQuery>,
    community: Community,
    publishState: MutableState<CommunityPublishRequest?>,
    profileGameState: State<CommunityGame?>,
    galleryOwner: GalleryOwner,
    onOpenGallery: () -> Unit,
    errorState: MutableState<String?>,
    retryState: MutableIntState,
    feedState: MutableState<CommunityFeed?>,
    animationsState: State<Boolean>,
    commentsState: MutableState<CommunityPost?>,
    scope: CoroutineScope,
    loadingMoreState: MutableState<Boolean>
) {
    // Without a profile this is the general feed, with filters and publishing; with one, the
    // profile header items take their place.
    if (profile == null) {
        if (game == null) {
            item { communityFilterRow(games, filterState, gameState, queryState) }
        } else {
            item { CommunityGameBanner(community = community, game = game, games = games) }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.communityCard(9.dp, communityInputColor()).padding(2.dp)) {
                    // Each segment rewrites only friendsOnly and keeps the rest of the query as it
                    // was.
                    CommunitySegment("Todos", !queryState.value.friendsOnly, onClick = remember { { queryState.value = queryState.value.copy(friendsOnly = false) } })
                    CommunitySegment("Amigos", queryState.value.friendsOnly, onClick = remember { { queryState.value = queryState.value.copy(friendsOnly = true) } })
                }
                CommunityAction("Publicar", onClick = remember { { publishState.value = CommunityPublishRequest(null) } }, leading = Res.drawable.ui_add, primary = true)
            }
        }
    } else {
        // The game app bar appears on a profile only when a game is selected there.
        profileGameState.value?.let { item { CommunityProfileGameAppBar(it, games, gameState, queryState) } }
        if (showGallery) {
            item {
                CommunityProfileGallery(galleryOwner, games, onOpenGallery)
            }
        }
        item {
            HorizontalDivider(Modifier.padding(horizontal = 12.dp, vertical = 2.dp), color = communityPanelTopColor())
        }
    }
    errorState.value?.let { message ->
        item {
            LocalizedText(message, color = MaterialTheme.colorScheme.error)
            // Incrementing the counter is the retry signal; the value itself carries no meaning
            // beyond changing.
            CommunityAction("Reintentar", onClick = remember { { retryState.intValue += 1 } })
        }
    }
    // The spinner shows only while no feed has arrived and no error is pending; an error replaces
    // it.
    if (feed == null && errorState.value == null) item { CommunityLoading() }
    // The empty state needs a loaded feed, so it never flashes while the first page is still
    // loading.
    if (feed != null && posts.isEmpty() && errorState.value == null) item { CommunityEmpty("No hay publicaciones todavía.") }
    items(
        posts,
        key = { post -> post.id }
    ) { post ->
        CommunityPostCard(
            post,
            community,
            feedState,
            profile,
            gameState,
            queryState,
            animationsState,
            commentsState
        )
    }
    if (feed != null) feed.nextPage?.let { nextPage ->
        item {
            // The lambda is cached on these keys, so a new page cursor or feed snapshot yields a
            // fresh handler; queryState is read at call time instead of captured.
            val loadMore = remember(scope, loadingMoreState, community, nextPage, feedState, feed, errorState) {
                {
                    scope.launch {
                        // Guards against overlapping loads when the button is tapped again before
                        // the first request finishes; the enabled flag alone can lag a
                        // recomposition.
                        if (!loadingMoreState.value) {
                            loadingMoreState.value = true
                            // Appends to the feed captured when this item was composed, not to
                            // feedState's current value, and drops posts whose id already appeared
                            // so the keyed list never sees duplicate keys.
                            runCatching { community.feed(queryState.value, nextPage) }.onSuccess { next ->
                                feedState.value = feed.copy(
                                    posts = (feed.posts + next.posts).distinctBy { it.id },
                                    nextPage = next.nextPage,
                                    nextFriendsOnlyPage = next.nextFriendsOnlyPage
                                )
                            }.onFailure { errorState.value = "No se pudo cargar más contenido.\n${it.message.orEmpty()}" }
                            // Reset after both success and failure, so a failed load leaves the
                            // button usable again.
                            loadingMoreState.value = false
                        }
                    }
                    // Returns Unit so the lambda matches () -> Unit rather than returning the
                    // launched Job.
                    Unit
                }
            }
            CommunityAction("Ver más", onClick = loadMore, enabled = !loadingMoreState.value)
        }
    }
}
