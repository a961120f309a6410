package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityQuery
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.LocalSocialNotificationCounts
import com.pelririo.nelkano.ui.components.NotificationBadgeBox
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_profile
import com.pelririo.nelkano.ui.resources.ui_search
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 5 of the CommunityScreen.kt top-level declarations: the feed's search box,
// its game list and featured item, a feed action launcher, and the profile button.
// Members used here that are declared in other parts:
//   fun feedQuery(state: MutableState<CommunityQuery>): CommunityQuery
//   private fun feedSearchText(state: MutableState<String>): String
//   fun openGame(state: MutableState<CommunityPost>, state1: MutableState<CommunityQuery>, game: CommunityGame)
//   private fun CommunityFeaturedGameCard(game: CommunityGame, list: List<GameDescriptor>, onClick: () -> Unit)
//   private fun GameDescriptor.communityGame(): CommunityGame
//   private fun setFeedSearchText(state: MutableState<String>, text: String)

private fun LazyListScope.communityFeedSearchItem(
  games: List<GameDescriptor>,
  communitySearch: MutableState<String>,
  gameState: MutableState<CommunityPost>,
  queryState: MutableState<CommunityQuery>,
) {
  item {
    val searchText = feedSearchText(communitySearch)
    CommunityInput(
      value = searchText,
      onValueChange = { setFeedSearchText(communitySearch, it) },
      placeholder = "Buscar por juego",
      modifier = Modifier.fillMaxWidth(),
      icon = Res.drawable.ui_search,
    )
    // The match list is shown only while there is search text; blank or whitespace-only text hides
    // it.
    if (searchText.isNotBlank()) {
      // Matching trims the text but the blank check above uses it untrimmed; case is ignored, and
      // at most 5 titles are offered, in the order of games.
      val matches = games
        .filter { it.title.contains(searchText.trim(), ignoreCase = true) }
        .take(5)
      // A non-blank search with no hits shows a hint instead of leaving the area empty.
      if (matches.isEmpty()) {
        CommunitySubtitle("Ningún juego coincide.", Modifier.padding(top = 4.dp))
      }
      matches.forEach { descriptor ->
        CommunityAction(
          text = descriptor.title,
          onClick = {
            openGame(gameState, queryState, descriptor.communityGame())
            setFeedSearchText(communitySearch, "")
          },
          modifier = Modifier.padding(top = 4.dp),
        )
      }
    }
  }
}

private fun LazyListScope.communityFeaturedItem(
  featured: CommunityGame,
  games: List<GameDescriptor>,
  gameState: MutableState<CommunityPost>,
  queryState: MutableState<CommunityQuery>,
) {
  item {
    // The featured card gets the whole game list along with the featured game; tapping it opens
    // the featured game directly.
    CommunityFeaturedGameCard(featured, games) {
      openGame(gameState, queryState, featured)
    }
  }
}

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
  // The coroutine runs on the receiver scope, so it is cancelled with that scope; the action built
  // by communityFeedAction is invoked immediately inside it.
  launch {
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

@Composable
fun CommunityProfileButton(onClick: () -> Unit) {
  val notifications = LocalSocialNotificationCounts.current
  // The badge shows the total of all social notification counts, read from the composition local
  // at this point in the tree.
  NotificationBadgeBox(notifications.total) {
    CommunityIconButton("Mi perfil", Res.drawable.ui_profile, onClick)
  }
}
