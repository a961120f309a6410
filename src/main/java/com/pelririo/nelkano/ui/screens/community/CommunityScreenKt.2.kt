package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityQuery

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

/** Resets the feed query and the filter text to their defaults. */
internal fun reset(
    query: MutableState<CommunityQuery>,
    filterText: MutableState<String>,
) {
    // A default CommunityQuery drops any profile or game selection.
    setQuery(query, CommunityQuery())
    setFilterText(filterText, "")
}

/** Navigates to a post's author profile, hiding an open post detail. */
internal fun openAuthor(
    post: MutableState<CommunityPost?>,
    query: MutableState<CommunityQuery>,
    profile: CommunityProfile,
) {
    // A profile with an empty id is ignored, and both the open post and the query are left
    // unchanged.
    if (profile.id.isEmpty()) return
    setPost(post, null)
    setQuery(query, CommunityQuery(profile = profile))
}

/** Navigates to one game's feed, hiding an open post detail. */
internal fun openGame(
    post: MutableState<CommunityPost?>,
    query: MutableState<CommunityQuery>,
    game: CommunityGame,
) {
    setPost(post, null)
    setQuery(query, CommunityQuery(game = game))
}

/** Switches the feed to the user's own profile; failures are written to the error text. */
internal suspend fun showOwnProfile(
    community: Community,
    query: MutableState<CommunityQuery>,
    errorText: MutableState<String>,
) {
    // If community.profile() fails, the query is not changed and the failure goes to the error
    // text.
    report({ setQuery(query, CommunityQuery(profile = community.profile())) }) { setText(errorText, it) }
}

/** Removes a deleted post from the tracking set, the loaded feed, and an open detail. */
internal fun postDeleted(
    ids: MutableState<Set<String>>,
    feed: MutableState<CommunityFeed?>,
    postState: MutableState<CommunityPost?>,
    post: CommunityPost,
) {
    // The id is added to the set before the feed is filtered. Adding a duplicate id leaves the set
    // unchanged.
    setIds(ids, getIds(ids) + post.id)
    // A feed that is not yet loaded (null) stays null. Otherwise the copy keeps every post except
    // those with this id.
    setFeed(feed, getFeed(feed)?.let { current ->
        current.copy(posts = current.posts.filterNot { item -> item.id == post.id })
    })

    // The open detail is cleared only when it shows the deleted post, so a different open post
    // stays visible.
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
    setDialogOpen(dialogOpen, false)
    // Only a successful action on a profile with a non-null uid filters the feed. Posts are
    // matched by author uid, not profile id, so every loaded post by that author goes in one pass.
    if (done && profile.uid != null) {
        setFeed(feed, getFeed(feed)?.let { current ->
            current.copy(posts = current.posts.filterNot { item -> item.author.uid == profile.uid })
        })
    }
    // The counter goes up on every call, whether the action succeeded or not, so anything keyed on
    // it re-runs after each close.
    setCount(count, getCount(count) + 1)
}
