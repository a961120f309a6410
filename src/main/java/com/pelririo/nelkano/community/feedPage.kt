package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityQuery

internal suspend fun CommunityWebService.feedPage(
    uid: Int,
    token: String,
    query: CommunityQuery,
    nextPage: String?
): CommunityFeed {
    val profiles = publicProfiles(uid)
    // The caller's own uid is dropped, so the friends filter never matches the caller's own posts.
    val friends = if (query.friendsOnly) profiles.keys.filterNot { it == uid } else emptyList()
    // With friends-only and no friends, an unfiltered request would return everyone's posts, so an
    // empty feed with no next page is returned instead.
    if (query.friendsOnly && friends.isEmpty()) return CommunityFeed(emptyList(), null)
    // A next-page link already carries every filter and the sort, so it is used as-is and the
    // query is not rebuilt.
    val path = nextPage ?: run {
        // Both the resolved key and the raw key are matched, and distinct() leaves one key when
        // they are equal, so the filter below picks the single-value or IN form.
        val targetKeys = query.game?.let { game ->
            listOf(
                gameMetadata.resolve(game, true).key,
                game.key
            ).distinct()
        }.orEmpty()
        buildString {
            append("/jsonapi/node/community_post?include=field_community_image")
            append("&sort=-created&page%5Blimit%5D=15")
            // Zero keys adds no game filter, so every game is included.
            when (targetKeys.size) {
                1 -> append("&filter%5Bfield_community_game_key%5D=")
                    .append(CommunityTransport.encode(targetKeys.single()))
                2 -> {
                    append("&filter%5Bgame%5D%5Bcondition%5D%5Bpath%5D=field_community_game_key")
                    append("&filter%5Bgame%5D%5Bcondition%5D%5Boperator%5D=IN")
                    targetKeys.forEach { key ->
                        append("&filter%5Bgame%5D%5Bcondition%5D%5Bvalue%5D%5B%5D=")
                        append(CommunityTransport.encode(key))
                    }
                }
            }
            // A known author uid is matched against the post field; otherwise the author id is
            // turned into the UUID of the node's owner.
            query.author?.let { author ->
                author.uid?.let { authorUid ->
                    append("&filter%5Bfield_community_author_uid%5D=").append(authorUid)
                } ?: append("&filter%5Buid.id%5D=").append(uuid(author.id))
            }
            if (query.friendsOnly) {
                append("&filter%5Bauthors%5D%5Bcondition%5D%5Bpath%5D=field_community_author_uid")
                append("&filter%5Bauthors%5D%5Bcondition%5D%5Boperator%5D=IN")
                friends.forEach { friend ->
                    append("&filter%5Bauthors%5D%5Bcondition%5D%5Bvalue%5D%5B%5D=").append(friend)
                }
            }
        }
    }
    val response = CommunityTransport.json(path, token)
    val included = included(response)
    return CommunityFeed(
        rows(response).map { post(it, included, profiles) },
        link(response, "next")
    )
}
